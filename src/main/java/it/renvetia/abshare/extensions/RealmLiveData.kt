/*
 * Exposes Realm query results as lifecycle-aware LiveData. While observers are active, a change
 * listener pushes each updated result set as the value, and it detaches when they go inactive.
 */
package it.renvetia.abshare.extensions

import androidx.lifecycle.LiveData
import io.realm.RealmChangeListener
import io.realm.RealmModel
import io.realm.RealmResults

class RealmLiveData<T : RealmModel>(private val results: RealmResults<T>) : LiveData<RealmResults<T>>() {
    private val listener: RealmChangeListener<RealmResults<T>> = object : RealmChangeListener<RealmResults<T>> {
        override fun onChange(results: RealmResults<T>) {
            value = results
        }
    }

    /**
     * The listener is attached only while an observer is active, so inactive lifecycles get no
     * Realm updates.
     */
    override fun onActive() = results.addChangeListener(listener)
    override fun onInactive() = results.removeChangeListener(listener)
}
