/*
 * Adds two Context extensions: one reports whether an active network is connected or connecting,
 * the other starts an Activity as the root of a fresh task with typed extras.
 */
package co.evmevan.eggoid.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Parcelable
import kotlin.reflect.KClass

fun Context.isConnectionAvailable(): Boolean {
    val connectivityManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
    // A null active network counts as offline, while a network still connecting counts as
    // available.
    return activeNetwork != null && (activeNetwork.isConnectedOrConnecting)
}

fun <T : Activity> Context.clearTask(activity: KClass<T>, vararg extras: Pair<String, *>) {
    val intent = Intent(this, activity.java)
    // CLEAR_TASK only works alongside NEW_TASK, and together they finish the task's existing
    // activities first.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    for (extra in extras) {
        // Values of any unlisted type, and nulls, are dropped without error.
        if (extra.second is String) intent.putExtra(extra.first, extra.second as String)
        else if (extra.second is Int) intent.putExtra(extra.first, extra.second as Int)
        else if (extra.second is Boolean) intent.putExtra(extra.first, extra.second as Boolean)
        else if (extra.second is Parcelable) intent.putExtra(extra.first, extra.second as Parcelable)
        else if (extra.second is Bundle) intent.putExtra(extra.first, extra.second as Bundle)
    }
    startActivity(intent)
}
