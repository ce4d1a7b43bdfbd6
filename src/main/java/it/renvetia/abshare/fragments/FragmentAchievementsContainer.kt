/*
 * Shows the achievements and leaderboard pages under tabs. Each time its view is created, it asks
 * the activity-scoped view model to load the user's stats, the leaderboard and the achievements.
 * The two child pages read the same view model instance, so the data fetched here is what they
 * display. The fetches run again whenever the view is recreated.
 */
package it.renvetia.abshare.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import it.renvetia.abshare.R
import it.renvetia.abshare.adapters.AchievementTabAdapter
import it.renvetia.abshare.interfaces.IMainViewModel

/**
 * The Achievements tab: the user's achievements and the leaderboard, fetched when it opens.
 */
class FragmentAchievementsContainer : BaseFragment() {
    // The same activity-scoped view model the two pages read
    private val mainViewModel: IMainViewModel by createViewModelLazy(IMainViewModel::class,
            { requireActivity().viewModelStore },
            {
                // Runs only when the activity's store lacks this view model; otherwise the stored
                // instance is returned and these disposables go unused.
                object : ViewModelProvider.NewInstanceFactory() {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
                            IMainViewModel.get(requireContext(), disposables) as T
                }
            })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_achievements_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager>(R.id.view_pager)
        // childFragmentManager keeps the pages owned by this fragment.
        pager.adapter = AchievementTabAdapter(childFragmentManager).apply {
            addFragment(requireContext(), FragmentAchievement(), R.string.achievements)
            addFragment(requireContext(), FragmentLeaderboard(), R.string.leaderboard)
        }
        // setupWithViewPager builds the tabs from the adapter already set on the pager.
        view.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)
        mainViewModel.fetchMyStats()
        mainViewModel.fetchLeaderboard()
        mainViewModel.fetchMyAchievements()
    }
}
