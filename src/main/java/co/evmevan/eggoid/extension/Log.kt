/*
 * Logs any value at error level, with its stack trace when the value is a Throwable.
 */
package co.evmevan.eggoid.extension

import android.util.Log

@JvmName("logError")
fun error(value: Any?, tag: String = "Eggoid") {
    Log.e(tag, value.toString(), value as? Throwable)
}

fun Any?.error(tag: String = "Eggoid") = error(this, tag)
