/*
 * Looks up one Content record in the shared Realm by its id, returning null when no record
 * matches.
 */
package it.renvetia.abshare.repository.local

import io.realm.Realm

import it.renvetia.abshare.Init
import it.renvetia.abshare.models.Content

class LocalNewsDetailRepository {
    private val realm: Realm = Init.realmInstance

    fun find(id: Int): Content? {
        return realm.where(Content::class.java).equalTo("id", id).findFirst()
    }
}
