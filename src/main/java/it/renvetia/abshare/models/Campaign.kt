/*
 * Realm-persisted campaign keyed by id, tied to a company only by the plain companyId number.
 */
package it.renvetia.abshare.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Campaign : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var name: String? = null
    var description: String? = null
    var companyId: Int? = null
}
