/*
 * Realm element type that wraps one Facebook id string; the parameter defaults to null, which
 * gives Realm its required no-argument constructor.
 */
package it.renvetia.abshare.models

import io.realm.RealmObject

open class FacebookPostId(facebookId: String? = null) : RealmObject() {

    var facebookId = facebookId

}
