/*
 * Stores one user's engagement counts and profile fields in Realm. No primary key is declared, so
 * rows are not matched or replaced by userId.
 */
package it.renvetia.abshare.models

import io.realm.RealmObject

open class UserAnalytics(
        var userId: Int = -1,
        var likes: Int = 0,
        var comments: Int = 0,
        var shares: Int = 0,
        var nickname: String? = null,
        var instagram_nick: String? = null,
        var ranking: Int? = null,
        var avatar: Int? = null,
        var engagement_index: Int = 0
): RealmObject()
