/*
 * Realm transaction that writes an AuthData holding only the given username, inserting it or
 * updating the existing record.
 */
package it.renvetia.abshare.activities

import io.realm.Realm
import it.renvetia.abshare.models.AuthData

internal class UsernameTransaction(private val username: String) : Realm.Transaction {

    override fun execute(realm: Realm) {
        val data = AuthData()
        data.username = username
        realm.copyToRealmOrUpdate(data)
    }
}
