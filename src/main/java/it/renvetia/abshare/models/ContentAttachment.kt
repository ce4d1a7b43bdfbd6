/*
 * Attachment link stored in Realm and keyed by id; open and defaulted as Realm models require.
 */
package it.renvetia.abshare.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ContentAttachment(
        @PrimaryKey var id: Int? = null,
        var link: String? = null) : RealmObject()
