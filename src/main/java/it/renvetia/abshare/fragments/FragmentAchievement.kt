/*
 * Shows the current user's profile, social counters and achievement list. onCreate captures the
 * context and builds the adapter. onViewCreated attaches the adapter to the RecyclerView, zeroes
 * the counters and starts observing a view model scoped to the activity. Each stats emission
 * reloads the avatar, nickname and score from the last user's stored auth data and sets the like,
 * comment and share badges. Each achievements emission replaces the adapter data.
 */
package it.renvetia.abshare.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import it.renvetia.abshare.Init
import it.renvetia.abshare.R
import it.renvetia.abshare.adapters.AchievementAdapter
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.util.Avatars
import it.renvetia.abshare.util.Shared
import it.renvetia.abshare.views.SocialCounterView

class FragmentAchievement : BaseFragment() {
    /**
     * Set in onCreate only when context is non-null; the adapter is built from it right after, so
     * an unset value fails there.
     */
    private lateinit var ctx: Context
    private var act: FragmentActivity? = null
    // View model shared with the hosting activity
    private val mainViewModel: IMainViewModel by createViewModelLazy(
        IMainViewModel::class,
        { requireActivity().viewModelStore }
            , { MainViewModelFactory(this) }
    )
    private lateinit var achievementAdapter: AchievementAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let { ctx = it }
        activity?.let{ act = it }
        achievementAdapter = AchievementAdapter(ctx)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_achievement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.achievement_list).also {
            it.adapter = achievementAdapter
        }
        // Shows zero counts until the first stats emission arrives.
        manageBadges( 0, 0, 0)
        observeData()
    }

    private fun observeData() {
        // Observers are bound to viewLifecycleOwner, so callbacks run only while the view exists
        // and requireView can be called in them.
        mainViewModel.myStats.observe(viewLifecycleOwner, { stats ->
            updateUserProfile()
            // Null stats reset all three badges to zero.
            stats?.let {
                manageBadges(stats.likes, stats.comments, stats.shares)
            } ?: manageBadges(0, 0, 0)
        })
        mainViewModel.myAchievements.observe(viewLifecycleOwner, { achievements ->
            updateAchievement(achievements)
        })
    }

    private fun updateUserProfile() {
        val lastUser = Shared.get(ctx).lastUser
        // Nothing changes when no auth data exists for that user; an avatar value with no matching
        // Avatars serverId falls back to AVATAR_0.
        Init.realmInstance.getAuthData(lastUser)?.let { authData ->
            val id = Avatars.values().firstOrNull { aId ->
                aId.serverId == authData.avatar
            } ?: Avatars.AVATAR_0
            Glide.with(ctx)
                .load(id.resId).into(requireView().findViewById<ImageView>(R.id.avatar_iv))
            requireView().findViewById<TextView>(R.id.nickname_tv).also {
                it.text = authData.nickname
            }
            requireView().findViewById<TextView>(R.id.score_tv).also {
                it.text = authData.score.toString()
            }
        }
    }

    /**
     * Looks the badge views up on each call, so it must run only while the view exists.
     */
    private fun manageBadges(likes: Int, comments: Int, shares: Int) {
        requireView().findViewById<SocialCounterView>(R.id.like_badge).counter = likes
        requireView().findViewById<SocialCounterView>(R.id.comment_badge).counter = comments
        requireView().findViewById<SocialCounterView>(R.id.share_badge).counter = shares
    }

    private fun updateAchievement(achievements: List<Achievement>) {
        achievementAdapter.updateData(achievements)
    }

}
