/*
 * A Resources copy over the same assets, metrics and configuration, changing only drawable
 * lookups.
 */
package it.renvetia.abshare.util

import android.content.res.Resources
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable

/**
 * Android 8.0 rejects an adaptive icon as a notification icon: its foreground layer is handed out instead.
 */
class ResourcesForSupportFirebaseNotificationsOnAndroid8(res: Resources) :
        Resources(res.assets, res.displayMetrics, res.configuration) {

    /**
     * Any other drawable comes back exactly as the superclass gives it.
     */
    override fun getDrawable(id: Int, theme: Theme?): Drawable =
            super.getDrawable(id, theme).let { if (it is AdaptiveIconDrawable) it.foreground else it }
}
