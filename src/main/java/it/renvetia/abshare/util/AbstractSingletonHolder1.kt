/*
 * Lazily creates a single T from an argument with double-checked locking; only the argument of the
 * first creating call is used, and later arguments are ignored.
 */
package it.renvetia.abshare.util

abstract class AbstractSingletonHolder1<out T: Any, in A>(creator: (A) -> T) {

    private var creator: ((A)->T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance

            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Clearing the creator releases whatever its lambda captured.
                creator = null
                created
            }
        }
    }
}
