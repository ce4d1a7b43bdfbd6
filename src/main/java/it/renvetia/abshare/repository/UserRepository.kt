/*
 * Fronts user data by sending fetches and profile updates to the remote service only when online
 * and writing their results to the local store. The get methods read only from that store. Each
 * instance keeps one next-page number for the private feed and one for the public feed.
 * fetchContent sets them and fetchNextContentPage uses them, so fetchContent must run first.
 */
package it.renvetia.abshare.repository

import io.reactivex.disposables.CompositeDisposable

import it.renvetia.abshare.repository.local.LocalUserRepository
import it.renvetia.abshare.repository.remote.RemoteUserRepository
import it.renvetia.abshare.util.NetManager

class UserRepository(private val netManager: NetManager) {

    private val localRepository = LocalUserRepository()
    private val remoteRepository = RemoteUserRepository()

    /**
     * These hold the next page numbers from the last successful response for each feed. They stay
     * null until a fetch succeeds, or become null when a response carries none, which stops
     * further paging.
     */
    private var nextPrivatePage: Long? = null
    private var nextPublicPage: Long? = null

    fun fetchContent(
        isPrivate: Boolean,
        token: String?,
        companyId: Int?,
        campaignId: Int?,
        posted: Boolean?,
        page: Long?,
        disposable: CompositeDisposable,
        onDataReady: ()->Unit,
        onError: (error: Throwable) -> Unit
    ) {
        // Offline calls return without calling onDataReady or onError.
        if (netManager.isConnectedToInternet() == true) {
            remoteRepository.fetchContent(
                isPrivate, token, companyId, campaignId, posted, page,
                {
                    // The cursor is stored before the local save, so it advances even if saving
                    // fails.
                    if (isPrivate) nextPrivatePage = it.nextPage
                    else nextPublicPage = it.nextPage
                    // onDataReady fires from the local save, not from the network response.
                    localRepository.saveContent(companyId, campaignId, posted, it, page, onDataReady, onError)
                }, { onError(it) }, disposable)
        }
    }

    fun fetchNextContentPage(
        isPrivate: Boolean,
        token: String?,
        companyId: Int?,
        campaignId: Int?,
        posted: Boolean?,
        disposable: CompositeDisposable
    ) {
        // For example, after a private fetch whose response has nextPage 3, this requests page 3;
        // if nextPage was null, nothing is fetched.
        val page = if (isPrivate) nextPrivatePage else nextPublicPage
        // Passes empty callbacks, so errors on later pages are dropped and completion is not
        // reported.
        page?.let { fetchContent(isPrivate, token, companyId, campaignId, posted, it, disposable, {}, {}) }
    }

    fun fetchMyStats(token: String?, companyId: Int?, disposable: CompositeDisposable) {
        if (netManager.isConnectedToInternet() == true) {
            // This method takes no callbacks, so callers see the fetched stats only through
            // getMyStats once they are saved locally.
            remoteRepository.fetchMyStats(token, companyId, localRepository::saveUserStats, disposable)
        }
    }

    fun fetchLeaderboard(token: String?, companyId: Int?, disposable: CompositeDisposable) {
        if (netManager.isConnectedToInternet() == true) {
            remoteRepository.fetchLeaderboard(token, companyId, localRepository::saveLeaderboard, disposable)
        }
    }

    fun fetchMyAchievements(token: String?, companyId: Int?, disposable: CompositeDisposable) {
        if (netManager.isConnectedToInternet() == true) {
            remoteRepository.fetchMyAchievements(token, companyId, localRepository::saveMyAchievements, disposable)
        }
    }

    fun setNickname(
        token: String?,
        companyId: Int?,
        userId: Int?,
        disposable: CompositeDisposable,
        nickname: String,
        onDataReady: () -> Unit,
        onError: (error: Throwable) -> Unit
    ) {
        if (netManager.isConnectedToInternet() == true) {
            // The local nickname is written only after the remote update succeeds, and the same
            // onError is handed to both the remote and the local step.
            remoteRepository.setNickname(token, companyId, userId, nickname, {
                localRepository.saveNickname(userId, nickname, onDataReady, onError)
            }, onError, disposable)
        }
    }

    fun setAvatar(
        token: String?,
        companyId: Int?,
        userId: Int?,
        disposable: CompositeDisposable,
        avatarId: Int,
        onDataReady: () -> Unit,
        onError: (error: Throwable) -> Unit
    ) {
        if (netManager.isConnectedToInternet() == true) {
            remoteRepository.setAvatar(token, companyId, userId, avatarId, {
                localRepository.saveAvatar(userId, avatarId, onDataReady, onError)
            }, onError, disposable)
        }
    }

    fun setInstagramNickname(
        token: String?,
        companyId: Int?,
        userId: Int?,
        disposable: CompositeDisposable,
        nickname: String,
        onDataReady: () -> Unit,
        onError: (error: Throwable) -> Unit
    ) {
        if (netManager.isConnectedToInternet() == true) {
            remoteRepository.setInstagramNickname(token, companyId, userId, nickname, {
                localRepository.saveInstagramNickname(userId, nickname, onDataReady, onError)
            }, onError, disposable)
        }
    }

    /**
     * Clears only the local copy; no remote call is made.
     */
    fun clearAchievementsLocally() = localRepository.clearAchievementsLocally()

    /**
     * Public content is read as posts and private content as company news, matching the isPrivate
     * split in fetchContent.
     */
    fun getPublicContent() = localRepository.getPosts()

    fun getPrivateContent() = localRepository.getCompanyNews()

    fun getSharedPosts() = localRepository.getSharedPosts()

    fun getMyStats() = localRepository.getMyStats()

    fun getLeaderboard() = localRepository.getLeaderboard()

    fun getAchievements() = localRepository.getAchievements()

}
