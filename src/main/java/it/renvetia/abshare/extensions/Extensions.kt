/*
 * Small helpers on Context, Intent and views. They recognise HTTP 401 errors, check for or open
 * store pages, log app events, read loosely typed int extras, switch ViewSwitcher children and
 * format relative dates.
 */
package it.renvetia.abshare.extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.widget.ViewSwitcher
import com.facebook.appevents.AppEventsLogger
import it.renvetia.abshare.R
import retrofit2.HttpException
import java.util.Date

fun Throwable.isAuthorizationError() = this is HttpException && code() == 401

/**
 * getPackageInfo throws NameNotFoundException for an absent package, which becomes false.
 */
fun Context.isPackageInstalled(packageName: String) = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * Tries the store app's scheme first; when no activity handles it, the web page for the same
 * package opens.
 */
fun Context.openPlayStore(packageName: String) = try {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
} catch (e: ActivityNotFoundException) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
}

fun Context.openPrivacyPolicy() =
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))))

fun logEvent(event: String, context: Context?, value: String? = null) {
    // A null context drops the event; the bundle carries value only when one is given.
    context ?: return
    AppEventsLogger.newLogger(context).logEvent(event, Bundle().apply { value?.let { putString("value", it) } })
}

@JvmName("logStringEvent")
fun String.logEvent(context: Context?, value: String? = null) = logEvent(this, context, value)

/**
 * The extra as an Int, also when it was put as a numeric String; -1 when absent.
 */
fun Intent.getIntValue(name: String): Int = extras?.get(name).let { (it as? Int) ?: (it as? String)?.toIntOrNull() } ?: -1

/**
 * Index 0 is the first child added to the switcher.
 */
fun ViewSwitcher.showFirst() {
    displayedChild = 0
}

fun ViewSwitcher.showSecond() {
    displayedChild = 1
}

/**
 * Within a week the result is relative at minute resolution, with the time; beyond a week it is a
 * date.
 */
fun coolDate(date: Date, context: Context): String =
    DateUtils.getRelativeDateTimeString(context, date.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString()
