// Stand-in for Realm's RealmModel, RealmObject and RealmList: plain objects and lists kept by the in-memory store
package io.realm

interface RealmModel

abstract class RealmObject : RealmModel

class RealmList<E>() : ArrayList<E>() {
    constructor(vararg objects: E) : this() {
        addAll(objects)
    }
}
