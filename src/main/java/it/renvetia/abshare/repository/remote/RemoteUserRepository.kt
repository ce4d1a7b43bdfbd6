/*
 * Wraps the user calls of UserServices: paged content lists, personal stats, the leaderboard,
 * achievements, and updates to the nickname, avatar and Instagram nickname. Each method builds a
 * service from a new ServiceFactory, issues one request and subscribes it through the network
 * extension with the caller's CompositeDisposable. The payload is unwrapped before it reaches
 * onDataReady. The stats, leaderboard and achievements reads pass an empty error lambda, so their
 * callers get no error callback.
 */
package it.renvetia.abshare.repository.remote

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.network

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.models.UserAnalytics
import it.renvetia.abshare.network.Avatar
import it.renvetia.abshare.network.ContentListData
import it.renvetia.abshare.network.InstagramNickname
import it.renvetia.abshare.network.Nickname
import it.renvetia.abshare.network.UserServices

class RemoteUserRepository {

    /**
     * Loads one page of contents and hands the response's data field to onDataReady. The isPrivate
     * flag chooses the endpoint, and errors go to onError.
     */
    fun fetchContent(
            isPrivate: Boolean,
            token: String?,
            companyId: Int?,
            campaignId: Int?,
            posted: Boolean?,
            page: Long?,
            onDataReady: (ContentListData) -> Unit,
            onError: (Throwable) -> Unit,
            disposable: CompositeDisposable
    ) {

        val service = ServiceFactory().with(UserServices::class)
        // Private contents are not filtered by campaign or posted state
        val observable = if (isPrivate) {
            service.getPrivateContents(
                    token, companyId, page
            )
        } else {
            service.getPublicContents(
                    token, companyId, campaignId, posted, page
            )
        }
        // Both branches yield a response whose data is a ContentListData, so one subscription
        // serves either endpoint.
        observable.network(
                disposable,
                { response -> onDataReady(response.data) },
                { error -> onError(error) }
        )
    }

    /**
     * Returns the Disposable produced by network, so a caller can keep a handle on this single
     * request. Only the data field of the response is passed on.
     */
    fun fetchMyStats(
            token: String?,
            companyId: Int?,
            onDataReady: (UserAnalytics) -> Unit,
            disposable: CompositeDisposable
    ): Disposable {
        return ServiceFactory().with(UserServices::class)
                .getMyStats(
                        token = token,
                        companyId = companyId
                ).network(
                        disposable,
                        { response ->
                            onDataReady(response.data)
                        }, {})
    }

    /**
     * Unwraps two levels, data and then users, so onDataReady receives only the list of ranked
     * users.
     */
    fun fetchLeaderboard(
            token: String?,
            companyId: Int?,
            onDataReady: (List<LeaderboardUser>) -> Unit,
            disposable: CompositeDisposable
    ): Disposable {
        return ServiceFactory().with(UserServices::class)
                .getLeaderboard(
                        token = token,
                        companyId = companyId
                ).network(
                        disposable,
                        { response ->
                            onDataReady(response.data.users)
                        }, {})
    }

    /**
     * Like fetchLeaderboard, this passes on only the achievements list nested inside data.
     */
    fun fetchMyAchievements(
            token: String?,
            companyId: Int?,
            onDataReady: (List<Achievement>) -> Unit,
            disposable: CompositeDisposable
    ): Disposable {
        return ServiceFactory().with(UserServices::class)
                .getMyAchievements(
                        token = token,
                        companyId = companyId
                ).network(
                        disposable,
                        { response ->
                            onDataReady(response.data.achievements)
                        }, {})
    }

    /**
     * Wraps the plain string in a Nickname body. The response content is dropped and only success
     * is signalled, while onError is handed straight to network.
     */
    fun setNickname(
            token: String?,
            companyId: Int?,
            userId: Int?,
            nickname: String,
            onDataReady: () -> Unit,
            onError: (Throwable) -> Unit,
            disposable: CompositeDisposable
    ) {
        ServiceFactory().with(UserServices::class)
                .setNickname(
                        token = token,
                        companyId = companyId,
                        userId = userId,
                        nickname = Nickname(nickname)
                ).network(
                        disposable,
                        {
                            onDataReady()
                        }, onError)
    }

    /**
     * Follows the same flow as setNickname, sending the avatar id inside an Avatar body.
     */
    fun setAvatar(
            token: String?,
            companyId: Int?,
            userId: Int?,
            avatarId: Int,
            onDataReady: () -> Unit,
            onError: (Throwable) -> Unit,
            disposable: CompositeDisposable
    ) {
        ServiceFactory().with(UserServices::class)
                .setAvatar(
                        token = token,
                        companyId = companyId,
                        userId = userId,
                        avatar = Avatar(avatarId)
                ).network(
                        disposable,
                        {
                            onDataReady()
                        }, onError)
    }

    /**
     * Follows the same flow as setNickname, but sends the string as an InstagramNickname body, so
     * each nickname is set by its own request.
     */
    fun setInstagramNickname(
            token: String?,
            companyId: Int?,
            userId: Int?,
            nickname: String,
            onDataReady: () -> Unit,
            onError: (Throwable) -> Unit,
            disposable: CompositeDisposable
    ) {
        ServiceFactory().with(UserServices::class)
                .setInstagramNickname(
                        token = token,
                        companyId = companyId,
                        userId = userId,
                        instagramNickname = InstagramNickname(nickname)
                ).network(
                        disposable,
                        {
                            onDataReady()
                        }, onError)
    }

}
