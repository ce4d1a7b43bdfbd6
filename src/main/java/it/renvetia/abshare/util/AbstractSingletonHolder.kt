/*
 * Lazily creates a single T with double-checked locking; the volatile read serves later calls
 * without locking, and the creator runs at most once.
 */
package it.renvetia.abshare.util

abstract class AbstractSingletonHolder<out T: Any>(creator: () -> T) {

    private var creator: (()->T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance

            if (i2 != null) {
                i2
            } else {
                val created = creator!!()
                instance = created
                // Clearing the creator releases whatever its lambda captured.
                creator = null
                created
            }
        }
    }
}
