/*
 * Realm-persisted achievement keyed by id, with nullable title, description and image.
 */
package it.renvetia.abshare.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Achievement(
        @PrimaryKey var id: Int? = null,
        var title: String? = null,
        var description: String? = null,
        var image: String? = null): RealmObject()
