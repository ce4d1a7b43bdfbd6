/*
 * Stands in for the real main view model by pushing MockDataHolder data into private
 * MutableLiveData fields and faking latency with a Handler. Every fetch posts its data at once,
 * while the callback-based setters and fetches call onDataReady 1500 ms later and never call
 * onError. Pending delayed callbacks are dropped in onCleared.
 */
package it.renvetia.abshare.mock

import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.models.UserAnalytics

class MainViewModelMock private constructor() : IMainViewModel() {

    /**
     * Handler() binds to the constructing thread's Looper, so the mock must be created on a thread
     * that has one; all delayed callbacks run there.
     */
    private val delayHandler = Handler()
    private val posts = MutableLiveData<List<Content>>()
    private val news = MutableLiveData<List<Content>>()
    private val sharedPosts = MutableLiveData<List<Content>>()
    private val userStats = MutableLiveData<UserAnalytics>()
    private val leaderboardData = MutableLiveData<List<LeaderboardUser>>()
    private val achievement = MutableLiveData<List<Achievement>>()

    init {
        // Shared posts are loaded once at construction; no method refreshes them.
        sharedPosts.postValue(MockDataHolder.getSharedPosts())
    }

    companion object {
        fun get(): IMainViewModel {
            // Each call builds a new instance instead of reusing one.
            return MainViewModelMock()
        }
    }

    override fun setNickname(nickname: String, onDataReady: () -> Unit, onError: (Throwable) -> Unit) {
        delayHandler.postDelayed({
            onDataReady()
        }, 1500L)
    }

    override fun setAvatar(avatarId: Int, onDataReady: () -> Unit, onError: (Throwable) -> Unit) {
        delayHandler.postDelayed({
            onDataReady()
        }, 1500L)
    }

    override fun setInstagramNickname(nickname: String, onDataReady: () -> Unit, onError: (Throwable) -> Unit) {
        delayHandler.postDelayed({
            onDataReady()
        }, 1500L)
    }

    override fun fetchPublicContent(
            page: Long?,
            posted: Boolean?,
            onDataReady: () -> Unit,
            onError: (Throwable) -> Unit) {
        // page and posted are ignored; the same full list is posted each time, replacing the
        // previous value.
        posts.postValue(MockDataHolder.getPublicContents())
        delayHandler.postDelayed({
            onDataReady()
        }, 1500L)
    }

    override fun fetchPrivateContent(page: Long?, onDataReady: () -> Unit, onError: (Throwable) -> Unit) {
        news.postValue(MockDataHolder.getPrivateContents())
        delayHandler.postDelayed({
            onDataReady()
        }, 1500L)
    }

    override fun fetchNextContentPage(isPrivate: Boolean) {
        if (isPrivate) {
            // Both branches re-fetch a fixed page 1 with empty callbacks, so observers just
            // receive the same list again.
            fetchPrivateContent(1, {}, {})
        } else {
            fetchPublicContent(1, true, {}, {})
        }
    }

    override fun fetchMyStats() {
        userStats.postValue(MockDataHolder.getUserStats())

    }

    override fun fetchLeaderboard() {
        leaderboardData.postValue(MockDataHolder.getLeaderboardUsers())

    }

    override fun fetchMyAchievements() {
        achievement.postValue(MockDataHolder.getAchievements())
    }

    override fun clearAchievementsLocally() : LiveData<Boolean> {
        // A fresh LiveData per call that receives true about 100 ms later.
        val data = MutableLiveData<Boolean>()
        delayHandler.postDelayed({
            data.postValue(true)
        }, 100)
        return data
    }

    override val publicContent: LiveData<List<Content>> get() {
        return posts
    }

    override val privateContent: LiveData<List<Content>> get() {
        return news
    }

    override val sharedContent: LiveData<List<Content>> get() {
        return sharedPosts
    }

    override val myStats: LiveData<UserAnalytics> get() {
        return userStats
    }

    override val leaderboard: LiveData<List<LeaderboardUser>> get() {
        return leaderboardData
    }

    override val myAchievements: LiveData<List<Achievement>> get() {
        return achievement
    }

    override fun onCleared() {
        super.onCleared()
        // Passing null removes every pending callback, so no onDataReady fires after the view
        // model is cleared.
        delayHandler.removeCallbacksAndMessages(null)
    }
}
