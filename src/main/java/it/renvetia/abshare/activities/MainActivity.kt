/*
 * Hosts the logged-in user's screens: it loads the last user's auth data, or logs out and finishes
 * when it is absent, then swaps fragments in one container as the bottom navigation changes.
 * startFragment is the single place that adds or replaces fragments, and it records the result in
 * currentFragment. currentFragment's tag, a numeric Fragments index, picks the slide direction and
 * whether activity results are forwarded. The bottom bar is also hidden and faded back in around
 * window exit and reenter transitions.
 */
package it.renvetia.abshare.activities

import android.content.Intent
import android.os.Bundle
import android.transition.AutoTransition
import android.transition.Transition
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.renvetia.abshare.ACTION_GO_TO_BADGE
import it.renvetia.abshare.Init
import it.renvetia.abshare.R
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.fragments.BaseFragment
import it.renvetia.abshare.fragments.Fragments
import it.renvetia.abshare.interfaces.CustomTransitionListener
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.util.Shared
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseAppActivity() {

    // Set only after both lookups in onCreate succeed; the navigation listener reads it for the
    // nickname and avatar checks.
    private lateinit var loggedUser: AuthData
    // The fragment last placed by startFragment; its tag holds the Fragments index as text.
    private var currentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val username = Shared.get(this).lastUser
        if (username == null) {
            // Both logout callbacks finish the activity, and the return skips navigation setup so
            // loggedUser is never read uninitialized.
            Init.realmInstance.logout(this, disposables, { finish() }, {finish()})
            return
        }

        val authData = Init.realmInstance.getAuthData(username)
        if (authData == null) {
            Init.realmInstance.logout(this, disposables, { finish() }, {finish()})
            return
        }
        loggedUser = authData
        initBottomNav()
        if (intent.action == ACTION_GO_TO_BADGE)
            // Setting selectedItemId after the listener is attached fires it, so this opens
            // achievements, or the nickname or avatar screen, with replace.
            findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_achievement
        else if (savedInstanceState == null)
            // Only on a fresh start; on recreation the fragment manager restores the container's
            // fragment.
            startFragment(Fragments.HOME)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach only the home or settings fragment; any other current fragment gets none.
        if (currentFragment?.tag == Fragments.HOME.index || currentFragment?.tag == Fragments.SETTINGS.index)
            currentFragment?.onActivityResult(requestCode, resultCode, data)
    }
    
    private fun initBottomNav() {
        // Set before the listener exists, so this only marks the item and starts no fragment.
        bottom_navigation.selectedItemId = R.id.action_home
        bottom_navigation.setOnNavigationItemSelectedListener { menuItem ->
            var enumFragment = Fragments.values().find { fragment ->
                fragment.actionId == menuItem.itemId
            }
            // Achievements need a nickname and an avatar first
            if (enumFragment == Fragments.MAIN_ACHIEVEMENT) {
                // A null nickname counts as length 0 and a null avatar as -1, so both lead to
                // their setup screens.
                if ((loggedUser.nickname?.length ?: 0) < 1)
                    enumFragment = Fragments.SET_NICK
                else if ((loggedUser.avatar ?: -1) < 0)
                    enumFragment = Fragments.SET_AVATAR
            }
            enumFragment?.let {
                startFragment(it, true)
            }
            // Returning true keeps the tapped item selected, even when redirected or when no
            // Fragments entry matched.
            true
        }

        bottomBarTransition()
    }

    private fun bottomBarTransition() {
        val bottomNav = window.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bottomNav?.let {bnv ->
            window.exitTransition = AutoTransition()
            window.reenterTransition = AutoTransition()
            window.exitTransition.addListener(object : CustomTransitionListener {
                override fun onTransitionStart(transition: Transition) {
                    bnv.visibility = BottomNavigationView.GONE
                }
            })
            window.reenterTransition.addListener(object : CustomTransitionListener {
                override fun onTransitionStart(transition: Transition) {
                    bnv.visibility = BottomNavigationView.VISIBLE
                    bnv.alpha = 0f
                }
                override fun onTransitionEnd(transition: Transition) {
                    bnv.animate()?.alpha(1f)
                }
            })
        }
    }

    // Adds or replaces the fragment for fragmentEnum. setBarIcon checks its navigation item
    // without going through the listener.
    internal fun startFragment(fragmentEnum: Fragments, replace: Boolean = false, bundle: Bundle? = null, setBarIcon: Boolean = false) {
        if (setBarIcon)
            fragmentEnum.actionId?.let {
                 bottom_navigation.menu.findItem(it).isChecked = true
            }
        val frag = BaseFragment.newInstance(fragmentEnum.baseFragment, bundle)
        val currentTag = fragmentEnum.index
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (replace) {
            var oldTag: Int? = null
            currentFragment?.let {
                if (it.tag != null && it.tag!! != currentTag)
                    oldTag = it.tag!!.toInt()
            }
            if (oldTag != null) {
                // Moving from a lower to a higher index, e.g. tag "1" to index "3", slides in from
                // the right; otherwise from the left.
                if (oldTag!! < currentTag.toInt()) { // verso il basso
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                }
            }
            // The shown fragment is not replaced by itself
            if (currentFragment?.tag != currentTag) {
                fragmentTransaction.replace(R.id.fragment_container, frag, currentTag)
                currentFragment = frag
            }
        } else {
            fragmentTransaction.add(R.id.fragment_container, frag, currentTag)
            currentFragment = frag
        }
        // Committed even when nothing was replaced.
        fragmentTransaction.commit()
    }
}
