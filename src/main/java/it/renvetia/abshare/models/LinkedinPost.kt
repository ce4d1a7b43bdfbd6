/*
 * Stores one LinkedIn post's counters in Realm, keyed by id, with the owning userId and postId
 * alongside.
 */
package it.renvetia.abshare.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Only linkedin_id is a constructor parameter; the other fields are set after construction.
 */
open class LinkedinPost(
        var linkedin_id:String? = null
):RealmObject() {
        @PrimaryKey var id:Int? = null
        var postId:Int? = null
        var userId: Int? = null
        var creationTime: String? = null
        var shares: Int? = null
        var likes: Int? = null
        var comments: Int? = null
}
