// Stand-in for Realm's io.realm.Realm: one in-memory object store shared by every instance of the process
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.util.Collections
import java.util.IdentityHashMap

class Realm private constructor() : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    fun <E : RealmModel> where(clazz: Class<E>) = RealmQuery(clazz)

    /**
     * Stores and returns this very object, where Realm returns a managed copy; a duplicate key
     * throws IllegalStateException, not Realm's primary key exception, and no transaction needs to
     * be open.
     */
    fun <E : RealmModel> copyToRealm(obj: E): E {
        val key = primaryKey(obj.javaClass)
        check(key == null || rows(obj.javaClass).none { key.get(it) == key.get(obj) }) { "Primary key value already exists: ${key?.get(obj)}" }
        rows(obj.javaClass).add(obj)
        return obj
    }

    /**
     * A class without a primary key gets the object added, where Realm throws
     * IllegalArgumentException.
     */
    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        val list = rows(obj.javaClass)
        val key = primaryKey(obj.javaClass)
        val i = if (key == null) -1 else list.indexOfFirst { key.get(it) == key.get(obj) }
        if (i >= 0) list[i] = obj else list.add(obj)
        return obj
    }

    fun <E : RealmModel> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { copyToRealmOrUpdate(it) }

    fun delete(clazz: Class<out RealmModel>) {
        store.remove(clazz)
    }

    fun deleteAll() = store.clear()

    fun executeTransaction(transaction: Transaction) {
        val before = store.mapValues { it.value.toMutableList() }
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            store.clear()
            store.putAll(before)
            throw e
        }
        watched.toList().forEach { main.post(it::update) }
    }

    /**
     * Runs the transaction on the main looper, not on a background thread as Realm does.
     */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess, onError: Transaction.OnError) {
        main.post {
            try {
                executeTransaction(transaction)
            } catch (e: Throwable) {
                onError.onError(e)
                return@post
            }
            onSuccess.onSuccess()
        }
    }

    // Nothing is held per instance: the store stays open for the other instances.
    override fun close() {}

    companion object {
        internal val store = HashMap<Class<*>, MutableList<RealmModel>>()
        internal val watched: MutableSet<RealmResults<*>> = Collections.newSetFromMap(IdentityHashMap())
        internal val main get() = Handler(Looper.getMainLooper())

        internal fun rows(clazz: Class<*>) = store.getOrPut(clazz) { mutableListOf() }

        private fun primaryKey(clazz: Class<*>): Field? = generateSequence(clazz) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
            ?.apply { isAccessible = true }

        // Nothing to load: the store lives in memory only.
        fun init(context: Context) {}

        // A new configuration opens a new, empty store, filled by its initial data.
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            store.clear()
            configuration.initialData?.let { Realm().executeTransaction(it) }
        }

        fun getDefaultInstance() = Realm()
    }
}

// Field values read by name, as queries name them
internal fun Any.field(name: String): Any? = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }
    .apply { isAccessible = true }
    .get(this)

enum class Case { SENSITIVE, INSENSITIVE }

enum class Sort { ASCENDING, DESCENDING }

class RealmConfiguration private constructor(internal val initialData: Realm.Transaction?) {
    // The store is never written to disk, so there is no stored schema to version or migrate.
    class Builder {
        private var initialData: Realm.Transaction? = null

        fun schemaVersion(version: Long) = this

        fun deleteRealmIfMigrationNeeded() = this

        fun inMemory() = this

        fun initialData(transaction: Realm.Transaction) = apply { initialData = transaction }

        fun build() = RealmConfiguration(initialData)
    }
}
