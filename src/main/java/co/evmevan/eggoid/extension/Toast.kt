/*
 * Shows toasts from a string resource id or from a possibly null string.
 */
package co.evmevan.eggoid.extension

import android.content.Context
import android.widget.Toast

/**
 * isLong wins over length: length LENGTH_SHORT with isLong true shows a long toast.
 */
fun Int.toast(context: Context, length: Int = Toast.LENGTH_SHORT, isLong: Boolean = false) =
        Toast.makeText(context, this, if (isLong) Toast.LENGTH_LONG else length).show()

fun String?.toast(context: Context) = Toast.makeText(context, this, Toast.LENGTH_SHORT).show()

@JvmName("toastRes")
fun toast(res: Int, context: Context, length: Int = Toast.LENGTH_SHORT, long: Boolean = false) = res.toast(context, length, long)
