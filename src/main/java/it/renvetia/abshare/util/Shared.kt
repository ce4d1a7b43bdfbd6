/*
 * Keeps a handful of app settings in one private SharedPreferences file and exposes each as a
 * read/write property. Getters read the file on every access, and setters write one key with
 * apply(), which updates memory at once and disk later, so nothing is cached here. Unset values
 * read as null, false or 0.
 */
package it.renvetia.abshare.util

import android.content.Context
import android.content.SharedPreferences

/**
 * These strings are the stored keys; changing one leaves values saved under the old key
 * unreadable.
 */
private const val SHARED_KEY = "ABS_SHARED_KEY"
private const val LAST_USER = "LAST_USER"
private const val USERNAME_FOR_RESET = "USENAME_FOR_PASSWORD_RESET"
private const val NOTIFICATION_TOKEN = "NOTIFICATION_TOKEN"
private const val INSTAGRAM_CLIPBOARD_WARNING = "INSTAGRAM_CLIPBOARD_WARNING"
private const val LAST_CLEARED_VERSION = "LAST_CLEARED_VERSION_KEY"

open class Shared private constructor(ctx: Context?) {
    /**
     * Lazy, so ctx is only dereferenced on first property access or clear(); a null ctx fails
     * there, not in the constructor.
     */
    private val sp: SharedPreferences by lazy {
        ctx!!.getSharedPreferences(
            SHARED_KEY,
            Context.MODE_PRIVATE
        )
    }

    open var lastUser: String?
        get() = sp.getString(LAST_USER, null)
        set(value) {
            sp.edit().putString(LAST_USER, value).apply()
        }

    open var usernameForPasswordReset: String?
        get() = sp.getString(USERNAME_FOR_RESET, null)
        set(value) {
            sp.edit().putString(USERNAME_FOR_RESET, value).apply()
        }

    open var notificationToken: String?
        get() = sp.getString(NOTIFICATION_TOKEN, null)
        set(value) {
            sp.edit().putString(NOTIFICATION_TOKEN, value).apply()
        }

    open var avoidInstagramClipboardWarning: Boolean
        get() = sp.getBoolean(INSTAGRAM_CLIPBOARD_WARNING, false)
        set(value) {
            sp.edit().putBoolean(INSTAGRAM_CLIPBOARD_WARNING, value).apply()
        }

    open var lastClearedVersion: Int
        get() = sp.getInt(LAST_CLEARED_VERSION, 0)
        set(value) {
            sp.edit().putInt(LAST_CLEARED_VERSION, value).apply()
        }

    open fun clear() {
        // Drops every key in this file, so each property reads its default afterwards.
        sp.edit().clear().apply()
    }

    private class MockShared : Shared(null) {
        override var lastUser: String?
            get() = "mock.user"
            set(value) {}

        override var notificationToken: String?
            get() = null
            set(value) {}

        override var avoidInstagramClipboardWarning: Boolean
            get() = false
            set(value) {}

        override var lastClearedVersion: Int
            get() = Int.MAX_VALUE
            set(value) {}

        override var usernameForPasswordReset: String?
            get() = null
            set(value) {}

        override fun clear() {}
    }

    companion object {
        /**
         * Returns a new wrapper per call; all of them share one file and see each other's writes.
         */
        fun get(ctx: Context?): Shared =
            Shared(ctx)
    }
}
