/*
 * Backs the main screen by resolving the signed-in user once and forwarding fetch and update
 * requests to a UserRepository with that user's token, company and user ids. The fetch methods
 * return nothing; new data reaches observers through repository LiveData streams that init bridges
 * into MediatorLiveData fields. Callbacks only report completion or failure, and every repository
 * call gets the CompositeDisposable given at construction.
 */
package it.renvetia.abshare.viewModels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.reactivex.disposables.CompositeDisposable
import it.renvetia.abshare.Init
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.models.UserAnalytics
import it.renvetia.abshare.repository.UserRepository
import it.renvetia.abshare.util.NetManager
import it.renvetia.abshare.util.Shared

class MainViewModel private constructor(
    ctx: Context,
    private val disposable: CompositeDisposable
) : IMainViewModel() {

    private val netManager: NetManager
    private val repo: UserRepository
    /**
     * Resolved once in init from the last user saved in Shared, so a later sign-in is not seen by
     * this instance; when no user is found, every token and id sent to the repository is null.
     */
    private val loggedUser: AuthData?

    private val publicContents: MediatorLiveData<List<Content>>
    private val privateContents: MediatorLiveData<List<Content>>
    private val sharedContents: MediatorLiveData<List<Content>>
    private val myStatsData: MediatorLiveData<UserAnalytics>
    private val leaderboardData: MediatorLiveData<List<LeaderboardUser>>
    private val achievements: MediatorLiveData<List<Achievement>>

    /**
     * Each public property is its MediatorLiveData typed as LiveData, so views can observe but not
     * set values.
     */
    override val publicContent: LiveData<List<Content>>
        get() = publicContents

    override val privateContent: LiveData<List<Content>>
        get() = privateContents

    override val sharedContent: LiveData<List<Content>>
        get() = sharedContents

    override val myStats: LiveData<UserAnalytics>
        get() = myStatsData

    override val leaderboard: LiveData<List<LeaderboardUser>>
        get() = leaderboardData

    override val myAchievements: LiveData<List<Achievement>>
        get() = achievements

    override fun fetchPublicContent(
        page: Long?,
        posted: Boolean?,
        onDataReady: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The leading flag is false here and true in fetchPrivateContent, matching the isPrivate
        // argument of fetchNextContentPage; only this fetch passes a posted value.
        repo.fetchContent(
            false,
            loggedUser?.token,
            loggedUser?.companyId,
            null,
            posted,
            page,
            disposable,
            onDataReady,
            onError
        )
    }

    override fun fetchPrivateContent(
        page: Long?,
        onDataReady: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        repo.fetchContent(
            true,
            loggedUser?.token,
            loggedUser?.companyId,
            null,
            null,
            page,
            disposable,
            onDataReady,
            onError
        )
    }

    override fun fetchNextContentPage(isPrivate: Boolean) {
        // Both trailing null slots are the ones the first-page fetches fill with null and posted,
        // so no posted value is passed for later pages.
        repo.fetchNextContentPage(isPrivate, loggedUser?.token, loggedUser?.companyId, null, null, disposable)
    }

    override fun fetchMyStats() {
        repo.fetchMyStats(loggedUser?.token, loggedUser?.companyId, disposable)
    }

    override fun fetchLeaderboard() {
        repo.fetchLeaderboard(loggedUser?.token, loggedUser?.companyId, disposable)
    }

    override fun fetchMyAchievements() {
        repo.fetchMyAchievements(loggedUser?.token, loggedUser?.companyId, disposable)
    }

    override fun setNickname(
        nickname: String,
        onDataReady: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The profile setters also send userId, which the fetches do not.
        repo.setNickname(
            loggedUser?.token,
            loggedUser?.companyId,
            loggedUser?.userId,
            disposable,
            nickname,
            onDataReady,
            onError
        )
    }

    override fun setAvatar(
        avatarId: Int,
        onDataReady: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        repo.setAvatar(
            loggedUser?.token,
            loggedUser?.companyId,
            loggedUser?.userId,
            disposable,
            avatarId,
            onDataReady,
            onError
        )
    }

    override fun setInstagramNickname(
        nickname: String,
        onDataReady: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        repo.setInstagramNickname(
            loggedUser?.token,
            loggedUser?.companyId,
            loggedUser?.userId,
            disposable,
            nickname,
            onDataReady,
            onError
        )
    }

    override fun clearAchievementsLocally(): LiveData<Boolean> {
        // Returns the repository's LiveData as is; nothing here observes it.
        return repo.clearAchievementsLocally()
    }

    companion object {

        /**
         * Creates a new view model on each call, so each caller gets its own LiveData instances.
         */
        fun get(ctx: Context, disposable: CompositeDisposable): IMainViewModel {
            return MainViewModel(ctx, disposable)
        }
    }

    init {
        // Order matters: repo needs netManager, and the addSource calls below need repo.
        this.netManager = NetManager(ctx.applicationContext)
        this.repo = UserRepository(netManager)
        this.loggedUser = Init.realmInstance.getAuthData(Shared.get(ctx).lastUser)
        this.publicContents = MediatorLiveData()
        this.privateContents = MediatorLiveData()
        this.sharedContents = MediatorLiveData()
        this.myStatsData = MediatorLiveData()
        this.leaderboardData = MediatorLiveData()
        this.achievements = MediatorLiveData()

        // A MediatorLiveData observes its sources only while it has active observers itself, so
        // repository updates flow through only while the screen observes.
        publicContents.addSource(repo.getPublicContent()) {
            publicContents.value = it
        }
        privateContents.addSource(repo.getPrivateContent()) {
            privateContents.value = it
        }
        sharedContents.addSource(repo.getSharedPosts()) {
            sharedContents.value = it
        }
        myStatsData.addSource(repo.getMyStats()) {
            // Only the first list element is published; a null or empty list keeps the previous
            // stats, e.g. [a, b] sets a, then [] leaves a.
            val value = it?.firstOrNull()
            if (value != null) {
                myStatsData.value = value
            }
        }
        leaderboardData.addSource(repo.getLeaderboard()) {
            leaderboardData.value = it
        }
        achievements.addSource(repo.getAchievements()) {
            achievements.value = it
        }
    }
}
