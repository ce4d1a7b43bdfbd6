/*
 * A Realm-persisted record of an Instagram post: its identifiers, creation time, and share, like
 * and comment counts.
 */
package it.renvetia.abshare.network

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class InstagramPost : RealmObject() {
    /**
     * Realm uses id as the primary key, and every field is nullable.
     */
    @PrimaryKey
    var id: Int? = null
    var postId: Int? = null
    var userId: Int? = null
    var creationTime: String? = null
    var shares: Int? = null
    var likes: Int? = null
    var comments: Int? = null
}
