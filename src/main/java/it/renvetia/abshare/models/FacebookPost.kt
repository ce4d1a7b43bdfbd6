/*
 * Realm-stored record that links a post id and user id to a Facebook id string, with share, like,
 * reaction and comment counts, keyed by id.
 */
package it.renvetia.abshare.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FacebookPost : RealmObject() {

    @PrimaryKey
    var id: Int? = null

    var postId: Int? = null
    var userId: Int? = null
    var facebookId: String? = null
    var creationTime: String? = null
    var shares: Int? = null
    var likes: Int? = null
    var reactions: Int? = null
    var comments: Int? = null

}
