// Stand-in for Realm's RealmQuery, RealmResults and RealmChangeListener: queries over the in-memory store
package io.realm

class RealmQuery<E : RealmModel> internal constructor(private val clazz: Class<E>) {
    private val tests = mutableListOf<(Any) -> Boolean>()
    private var negate = false
    private var order: Comparator<E>? = null

    internal fun add(test: (Any) -> Boolean) = apply {
        val not = negate
        negate = false
        tests.add { not != test(it) }
    }

    fun equalTo(fieldName: String, value: Any?, casing: Case = Case.SENSITIVE) = add {
        val v = it.field(fieldName)
        if (casing == Case.INSENSITIVE && v is String && value is String) v.equals(value, true) else v == value
    }

    fun isNotNull(fieldName: String) = add { it.field(fieldName) != null }

    fun not() = apply { negate = true }

    @Suppress("UNCHECKED_CAST")
    fun sort(fieldName: String, sortOrder: Sort) = apply {
        val c = Comparator<E> { a, b -> compareValues(a.field(fieldName) as Comparable<Any>?, b.field(fieldName) as Comparable<Any>?) }
        order = if (sortOrder == Sort.ASCENDING) c else c.reversed()
    }

    internal fun run(): List<E> = Realm.rows(clazz).filter { o -> tests.all { it(o) } }.map(clazz::cast)
        .let { list -> order?.let { list.sortedWith(it) } ?: list }

    fun findFirst(): E? = run().firstOrNull()

    fun findAll() = RealmResults(this, run())

    // Filled on the main looper, as the first change
    fun findAllAsync() = RealmResults(this, emptyList()).also { Realm.main.post(it::update) }
}

/**
 * Rows are a snapshot, refreshed only after a transaction while a listener is registered, where
 * Realm's results on a looper thread stay live.
 */
class RealmResults<E : RealmModel> internal constructor(private val query: RealmQuery<E>, private var rows: List<E>) : AbstractList<E>() {
    private val listeners = mutableListOf<RealmChangeListener<RealmResults<E>>>()

    override val size get() = rows.size

    override fun get(index: Int) = rows[index]

    internal fun update() {
        rows = query.run()
        listeners.toList().forEach { it.onChange(this) }
    }

    /**
     * Needs no open transaction, unlike Realm.
     */
    fun deleteAllFromRealm(): Boolean {
        Realm.store.values.forEach { list -> list.removeAll { o -> rows.any { it === o } } }
        val deleted = rows.isNotEmpty()
        rows = emptyList()
        return deleted
    }

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.add(listener)
        Realm.watched.add(this)
    }

    fun removeChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.remove(listener)
        if (listeners.isEmpty()) Realm.watched.remove(this)
    }
}

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}
