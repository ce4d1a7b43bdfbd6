/*
 * RealmTask carries one success callback and one failure callback, each replaced by a later then
 * or onError call; safeExec completes one from Realm's async transaction callbacks.
 */
package co.evmevan.eggoid.extension

import io.realm.Realm

class RealmTask<T> {
    private var onSuccess: ((T) -> Unit)? = null
    private var onFailure: ((Throwable) -> Unit)? = null

    fun then(block: (T) -> Unit) = apply { onSuccess = block }

    fun onError(block: (Throwable) -> Unit) = apply { onFailure = block }

    /**
     * Does nothing, returning null, when no callback has been set.
     */
    internal fun success(value: T) = onSuccess?.invoke(value)

    internal fun fail(error: Throwable) = onFailure?.invoke(error)
}

/**
 * Runs the block as an async write transaction (nothing when the Realm is null); the callbacks follow its commit or failure.
 */
fun Realm?.safeExec(block: (Realm) -> Unit): RealmTask<Unit> = RealmTask<Unit>().also { task ->
    this?.executeTransactionAsync({ block(it) }, { task.success(Unit) }, { task.fail(it) })
}
