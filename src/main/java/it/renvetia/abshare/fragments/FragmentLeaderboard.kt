/*
 * Displays a leaderboard: the top three users fill a fixed podium and any further users go to a
 * RecyclerView adapter. The view model comes from the hosting activity's store, so it is shared
 * with that activity. Its leaderboard LiveData drives every refresh through updateUI, which always
 * calls updatePodium before it replaces the adapter's rows. The adapter is built in onCreate, so
 * it must exist before onViewCreated attaches it.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import it.renvetia.abshare.R
import it.renvetia.abshare.adapters.LeaderboardAdapter
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.util.Avatars

/**
 * A fragment for showing the leaderboard with the top users.
 */
class FragmentLeaderboard : BaseFragment() {

    // View model shared with the hosting activity
    private val mainViewModel: IMainViewModel by createViewModelLazy(IMainViewModel::class,
            { requireActivity().viewModelStore },
            {
                // The factory only runs when the activity's store has no instance yet, so later
                // fragments of the same activity reuse the first one built.
                object : ViewModelProvider.NewInstanceFactory() {
                    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                        // The object from IMainViewModel.get is returned for whatever class is
                        // asked for, without a type check.
                        return IMainViewModel.get(requireContext(), disposables) as T
                    }
                }
            })

    private lateinit var ctx: Context
    private lateinit var act: FragmentActivity
    private lateinit var leaderboardAdapter: LeaderboardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let { ctx = it }
        activity?.let { act = it }
        // The adapter is created once per fragment instance, so it survives view recreation and is
        // simply reattached in onViewCreated.
        leaderboardAdapter = LeaderboardAdapter(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_leaderboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val leaderboard = view.findViewById<RecyclerView>(R.id.leaderboard)
        leaderboard.adapter = leaderboardAdapter

        // The podium and list render as placeholders straight away, and the observer replaces them
        // once the LiveData delivers a value to the started view lifecycle.
        observeData()
        updateUI(emptyList())
    }

    private fun observeData() {
        // A null leaderboard is treated the same as an empty one, so the placeholders come back.
        mainViewModel.leaderboard.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                updateUI(it)
            } else {
                updateUI(emptyList())
            }
        })
    }

    private fun updateUI(users: List<LeaderboardUser>) {
        updatePodium(users)

        //Update list with the list of remaining users or empty users placeholders.
        if (users.size > 3) {
            leaderboardAdapter.updateData(users.subList(3, users.size))

        } else {
            // With three or fewer users, the podium holds them all, and the list shows seven
            // placeholder rows instead of being empty.
            val list = arrayListOf<LeaderboardUser>()
            for (i in 0..6) {
                // The loop runs i from 0 to 6, so the placeholders get avatar values 4 through 10
                // and the default values for the other fields.
                list.add(LeaderboardUser(avatar = i + 4))
            }
            leaderboardAdapter.updateData(list)
        }
    }

    /**
     * Update the podium with the passed users.
     */
    private fun updatePodium(users: List<LeaderboardUser>) {
        //First place
        if (users.getOrNull(0) != null) {
            // The user's avatar number is matched against each Avatars serverId, and an unmatched
            // number falls back to the AVATAR_0 drawable.
            val firstAvatar = Avatars.values().find {
                it.serverId == users[0].avatar
            }?.resId ?: Avatars.AVATAR_0.resId

            Glide.with(ctx).load(firstAvatar)
                .into(view!!.findViewById<ImageView>(R.id.user_first_avatar))

            view!!.findViewById<TextView>(R.id.user_first_nickname).text = users[0].nickname
            view!!.findViewById<TextView>(R.id.user_first_score).text = "${users[0].score}"

        } else {
            // An empty podium slot gets the default avatar and dashes, so text left from an
            // earlier, longer list is overwritten.
            Glide.with(ctx).load(Avatars.AVATAR_0.resId)
                .into(view!!.findViewById<ImageView>(R.id.user_first_avatar))
            view!!.findViewById<TextView>(R.id.user_first_nickname).text = "---"
            view!!.findViewById<TextView>(R.id.user_first_score).text = "---"
        }

        //Second place
        if (users.getOrNull(1) != null) {
            val secondAvatar = Avatars.values().find {
                it.serverId == users[1].avatar
            }?.resId ?: Avatars.AVATAR_0.resId

            Glide.with(ctx).load(secondAvatar)
                .into(view!!.findViewById<ImageView>(R.id.user_second_avatar))
            view!!.findViewById<TextView>(R.id.user_second_nickname).text = users[1].nickname
            view!!.findViewById<TextView>(R.id.user_second_score).text = "${users[1].score}"

        } else {
            Glide.with(ctx).load(Avatars.AVATAR_0.resId)
                .into(view!!.findViewById<ImageView>(R.id.user_second_avatar))
            view!!.findViewById<TextView>(R.id.user_second_nickname).text = "---"
            view!!.findViewById<TextView>(R.id.user_second_score).text = "---"
        }

        //Third place
        if (users.getOrNull(2) != null) {
            val thirdAvatar = Avatars.values().find {
                it.serverId == users[2].avatar
            }?.resId ?: Avatars.AVATAR_0.resId
            Glide.with(ctx).load(thirdAvatar)
                .into(view!!.findViewById<ImageView>(R.id.user_third_avatar))
            view!!.findViewById<TextView>(R.id.user_third_nickname).text = users[2].nickname
            view!!.findViewById<TextView>(R.id.user_third_score).text = "${users[2].score}"

        } else {
            Glide.with(ctx).load(Avatars.AVATAR_0.resId)
                .into(view!!.findViewById<ImageView>(R.id.user_third_avatar))
            view!!.findViewById<TextView>(R.id.user_third_nickname).text = "---"
            view!!.findViewById<TextView>(R.id.user_third_score).text = "---"
        }
    }
}
