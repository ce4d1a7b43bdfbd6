/*
 * Keeps the app's local Realm copy of content, user stats, leaderboard and achievements, and
 * exposes it as observable query results. Reads build async queries on the shared realm and wrap
 * them with asLiveData, so observers get results once loaded. Writes run inside realm.safeExec
 * blocks on the asyncRealm they receive, and then or onError callbacks report the outcome. Profile
 * edits (nickname, avatar, Instagram handle) are written to both AuthData and UserAnalytics so the
 * two stay in step.
 */
package it.renvetia.abshare.repository.local

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.evmevan.eggoid.extension.safeExec
import io.realm.Sort
import io.realm.kotlin.oneOf
import it.renvetia.abshare.Init
import it.renvetia.abshare.extensions.RealmLiveData
import it.renvetia.abshare.extensions.asLiveData
import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.models.UserAnalytics
import it.renvetia.abshare.network.ContentListData

class LocalUserRepository {

    /**
     * One realm instance from Init is shared by all queries in this class; writes use the
     * asyncRealm handed to each safeExec block.
     */
    private val realm = Init.realmInstance

    /**
     * Only public content, newest releaseTime first.
     */
    fun getPosts(): RealmLiveData<Content> {
        return realm.where(Content::class.java)
            .equalTo("isPrivate", false)
            .sort("releaseTime", Sort.DESCENDING)
            .findAllAsync()
            .asLiveData()
    }

    /**
     * Same query as getPosts but for private content, which is what this repository treats as
     * company news.
     */
    fun getCompanyNews(): RealmLiveData<Content> {
        return realm.where(Content::class.java)
                .equalTo("isPrivate", true)
                .sort("releaseTime", Sort.DESCENDING)
                .findAllAsync()
                .asLiveData()
    }

    /**
     * Any content with a publishedTime, private or public, ordered by publishing time rather than
     * release time.
     */
    fun getSharedPosts(): RealmLiveData<Content> {
        return realm.where(Content::class.java)
                .isNotNull("publishedTime")
                .sort("publishedTime", Sort.DESCENDING)
                .findAllAsync()
                .asLiveData()
    }

    fun getMyStats(): RealmLiveData<UserAnalytics> {
        return realm.where(UserAnalytics::class.java)
            .findAllAsync()
            .asLiveData()
    }

    /**
     * Ascending ranking puts rank 1 at the top of the list.
     */
    fun getLeaderboard(): RealmLiveData<LeaderboardUser> {
        return realm.where(LeaderboardUser::class.java)
            .sort("ranking", Sort.ASCENDING)
            .findAllAsync()
            .asLiveData()
    }

    fun getAchievements(): RealmLiveData<Achievement> {
        return realm.where(Achievement::class.java)
            .findAllAsync()
            .asLiveData()
    }

    /**
     * Stamps each received post with a page number, then inserts or updates it by id; onSaved or
     * onErrorSaving reports the outcome to the caller.
     */
    fun saveContent(companyId: Int?, campaignId: Int?, posted: Boolean?, contentListData: ContentListData, requestedPage: Long?, onSaved: () -> Unit, onErrorSaving: (Throwable) -> Unit) {
        val contents = contentListData.posts
        val prevPage = contentListData.prevPage
        val nextPage = contentListData.nextPage
        realm.safeExec { asyncRealm ->
            val baseQuery = asyncRealm.where(Content::class.java)
            companyId?.let { baseQuery.equalTo("companyId", it) }
            campaignId?.let { baseQuery.equalTo("campaignId", it) }
            if (posted == true) {
                baseQuery.isNotNull("publishedTime")
            }

            // page: requested one, else the one after next, else the one before prev, else 1
            contents.forEach { it.page = (requestedPage ?: if (nextPage != null) nextPage + 1 else (prevPage?.minus(1) ?: 1)) }

            contents.forEach {
                val query = asyncRealm.where(Content::class.java).equalTo("id", it.id)
                // Active posts are stored with all received fields; an existing row with the same
                // id takes the new values.
                if (it.active) {
                    if (query.findFirst() == null) {
                        asyncRealm.copyToRealm(it)
                    } else {
                        asyncRealm.copyToRealmOrUpdate(it)
                    }
                } else {
                    // An inactive post is stored as a bare record holding only its id and
                    // active=false, so any other fields a stored row had are replaced by Content
                    // defaults.
                    val content = Content()
                    content.id = it.id
                    content.active = false
                    if (query.findFirst() == null) {
                        asyncRealm.copyToRealm(content)
                    } else {
                        asyncRealm.copyToRealmOrUpdate(content)
                    }
                }
            }
        }.then {
            onSaved()
        }.onError {
            it.printStackTrace()
            onErrorSaving(it)
        }
    }

    /**
     * Updates the stored stats row for this userId in place, or copies the given object in when
     * none exists.
     */
    fun saveUserStats(user: UserAnalytics) {
        realm.safeExec { asyncRealm ->
            asyncRealm.where(UserAnalytics::class.java).equalTo("userId", user.userId).findFirst()?.also {
                it.likes = user.likes
                it.comments= user.comments
                it.shares = user.shares
                it.nickname = user.nickname
                it.instagram_nick = user.instagram_nick
                it.ranking = user.ranking
                it.avatar = user.avatar
                it.engagement_index = user.engagement_index
            } ?: asyncRealm.copyToRealm(user)

            //update also in auth data, when there is one
            asyncRealm.where(AuthData::class.java).equalTo("userId", user.userId).findFirst()?.also {
                it.nickname = user.nickname
                it.ranking = user.ranking
                it.avatar = user.avatar
                it.score = user.engagement_index
                it.instagramHandle = user.instagram_nick
            }
        }.onError {
            it.printStackTrace()
        }
    }

    /**
     * Makes the stored leaderboard match the given list: e.g. stored users 1, 2, 3 and new list 2,
     * 3, 4 delete user 1, then 2 and 3 are updated and 4 is added.
     */
    fun saveLeaderboard(users: List<LeaderboardUser>) {
        realm.safeExec { asyncRealm ->
            if (users.isNotEmpty()) {
                val currentIds = users.map { user -> user.userId }
                val userToDelete = mutableListOf<Int>()
                asyncRealm.where(LeaderboardUser::class.java)
                    .findAll()
                    .forEach {
                        if (!currentIds.contains(it.userId)) {
                            userToDelete.add(it.userId)
                        }
                    }

                asyncRealm.where(LeaderboardUser::class.java)
                    .oneOf("userId", userToDelete.toTypedArray())
                    .findAll()
                    .deleteAllFromRealm()

                asyncRealm.copyToRealmOrUpdate(users)
            }
        }.onError {
            it.printStackTrace()
        }
    }

    /**
     * Replaces the stored achievements with the given ones: rows whose id is not in the list are
     * deleted, then the list is inserted or updated.
     */
    fun saveMyAchievements(achievements: List<Achievement>) {
        realm.safeExec { asyncRealm ->
            val achievementsIds = mutableListOf<Int>()
            // Achievements with a null id add nothing to the kept-id list.
            achievements.forEach {
                it.id?.let {
                    achievementsIds.add(it)
                }
            }

            asyncRealm.where(Achievement::class.java)
                .not()
                .oneOf("id", achievementsIds.toTypedArray())
                .findAll()
                .deleteAllFromRealm()

            asyncRealm.copyToRealmOrUpdate(achievements)
        }.onError {
            it.printStackTrace()
        }
    }

    /**
     * Edits the first AuthData and first UserAnalytics rows found, whatever their userId; userId
     * is only used when a missing row has to be created.
     */
    fun saveNickname(userId: Int?, nick: String, onSaved: () -> Unit, onErrorSaving: (Throwable) -> Unit) {
        realm.safeExec { asyncRealm ->
            asyncRealm.where(AuthData::class.java)?.findFirst()?.also {
                it.nickname = nick
            } ?: AuthData().also {
                it.userId = userId
                it.nickname = nick
                asyncRealm.copyToRealm(it)
            }
            asyncRealm.where(UserAnalytics::class.java)?.findFirst()?.also {
                it.nickname = nick
            } ?: UserAnalytics().also {
                // A new stats row gets userId -1 when no userId is given.
                it.userId = userId ?: -1
                it.nickname = nick
                asyncRealm.copyToRealm(it)
            }
        }.then {
            onSaved()
        }.onError {
            it.printStackTrace()
            onErrorSaving(it)
        }
    }

    /**
     * Same pattern as saveNickname, applied to the avatar id.
     */
    fun saveAvatar(userId: Int?, avatarId: Int, onSaved: () -> Unit, onErrorSaving: (Throwable) -> Unit) {
        realm.safeExec { asyncRealm ->
            asyncRealm.where(AuthData::class.java)?.findFirst()?.also {
                it.avatar = avatarId
            } ?: AuthData().also {
                it.userId = userId
                it.avatar = avatarId
                asyncRealm.copyToRealm(it)
            }
            asyncRealm.where(UserAnalytics::class.java)?.findFirst()?.also {
                it.avatar = avatarId
            } ?: UserAnalytics().also {
                it.userId = userId ?: -1
                it.avatar = avatarId
                asyncRealm.copyToRealm(it)
            }
        }.then {
            onSaved()
        }.onError {
            it.printStackTrace()
            onErrorSaving(it)
        }
    }

    /**
     * Same pattern as saveNickname; AuthData keeps the handle as instagramHandle and UserAnalytics
     * as instagram_nick.
     */
    fun saveInstagramNickname(userId: Int?, nick: String, onSaved: () -> Unit, onErrorSaving: (Throwable) -> Unit) {
        realm.safeExec { asyncRealm ->
            asyncRealm.where(AuthData::class.java)?.findFirst()?.also {
                it.instagramHandle = nick
            } ?: AuthData().also {
                it.userId = userId
                it.instagramHandle = nick
                asyncRealm.copyToRealm(it)
            }
            asyncRealm.where(UserAnalytics::class.java)?.findFirst()?.also {
                it.instagram_nick = nick
            } ?: UserAnalytics().also {
                it.userId = userId ?: -1
                it.instagram_nick = nick
                asyncRealm.copyToRealm(it)
            }
        }.then {
            onSaved()
        }.onError {
            it.printStackTrace()
            onErrorSaving(it)
        }
    }

    /**
     * Returns the LiveData at once; it receives true after every Achievement row is deleted, or
     * false if the write fails.
     */
    fun clearAchievementsLocally(): LiveData<Boolean> {
        val res = MutableLiveData<Boolean>()
        realm.safeExec {
            it.delete(Achievement::class.java)
        }.then {
            // postValue can be called from any thread, unlike setValue, which must run on the main
            // thread.
            res.postValue(true)
        }.onError {
            res.postValue(false)
        }
        return res
    }

}
