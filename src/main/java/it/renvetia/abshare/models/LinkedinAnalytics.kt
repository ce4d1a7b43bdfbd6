/*
 * Stores one user's LinkedIn like, comment and share counts in Realm, one row per userId.
 */
package it.renvetia.abshare.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class LinkedinAnalytics:RealmObject() {
        @PrimaryKey var userId: Int? = null
        var likes: Int? = null
        var comments: Int? = null
        var shares: Int? = null
}
