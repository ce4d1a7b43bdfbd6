// Stand-in for Realm's Kotlin query extensions (io.realm.kotlin): oneOf
package io.realm.kotlin

import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.field

fun <T : RealmModel> RealmQuery<T>.oneOf(fieldName: String, values: Array<out Any?>): RealmQuery<T> = add { it.field(fieldName) in values }
