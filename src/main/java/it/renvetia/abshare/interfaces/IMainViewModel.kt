/*
 * Defines what the main screen's view model offers: profile setters and content fetches that
 * report back through callbacks, plus fetches whose results reach observers only through the
 * LiveData properties. The companion's get returns MainViewModel's instance built from a Context
 * and a CompositeDisposable, so screens depend only on this abstract type. fetchMyStats,
 * fetchLeaderboard and fetchMyAchievements take no callback, so callers must observe myStats,
 * leaderboard and myAchievements to see their results.
 */
package it.renvetia.abshare.interfaces

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.models.UserAnalytics
import it.renvetia.abshare.viewModels.MainViewModel

abstract class IMainViewModel : ViewModel() {

    companion object {
        fun get(ctx: Context, disposable: CompositeDisposable): IMainViewModel {
            return MainViewModel.get(ctx, disposable)
        }
    }

    abstract fun setNickname(nickname: String, onDataReady: () -> Unit, onError: (Throwable) -> Unit)

    abstract fun setAvatar(avatarId: Int, onDataReady: () -> Unit, onError: (Throwable) -> Unit)

    abstract fun setInstagramNickname(nickname: String, onDataReady: () -> Unit, onError: (Throwable) -> Unit)

    /**
     * posted defaults to false, so callers may omit it; page is nullable.
     */
    abstract fun fetchPublicContent(
            page: Long?,
            posted: Boolean? = false,
            onDataReady: () -> Unit,
            onError: (Throwable) -> Unit
    )

    abstract fun fetchPrivateContent(page: Long?, onDataReady: () -> Unit, onError: (Throwable) -> Unit)

    abstract fun fetchNextContentPage(isPrivate: Boolean)

    abstract fun fetchMyStats()

    abstract fun fetchLeaderboard()

    abstract fun fetchMyAchievements()

    /**
     * Returns its own LiveData instead of taking callbacks, so the caller must observe the
     * returned object.
     */
    abstract fun clearAchievementsLocally() : LiveData<Boolean>

    abstract val publicContent: LiveData<List<Content>>

    abstract val privateContent: LiveData<List<Content>>

    abstract val sharedContent: LiveData<List<Content>>

    abstract val myStats: LiveData<UserAnalytics>

    abstract val leaderboard: LiveData<List<LeaderboardUser>>

    abstract val myAchievements: LiveData<List<Achievement>>

}
