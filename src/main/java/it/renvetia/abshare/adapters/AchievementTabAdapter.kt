/*
 * Feeds a pager with tabs that addFragment adds as fragment and title pairs. The two lists grow
 * together, so position n gives the nth fragment and the nth title. Only the current fragment is
 * resumed, as the behavior flag passed to the superclass sets.
 */
package it.renvetia.abshare.adapters

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import java.util.ArrayList

class AchievementTabAdapter(fm: FragmentManager)
    : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val mFragmentList: MutableList<Fragment> = ArrayList()
    private val mFragmentTitleList: MutableList<String> = ArrayList()

    override fun getItem(position: Int) = this.mFragmentList[position]

    override fun getCount() = mFragmentList.size

    override fun getPageTitle(position: Int) = this.mFragmentTitleList[position]

    fun addFragment(context: Context, fragment: Fragment, @StringRes titleResId: Int) {
        mFragmentList.add(fragment)
        // The title is resolved to a string once, when the tab is added.
        mFragmentTitleList.add(context.getString(titleResId))
    }
}
