/*
 * Logs how long the app stays in the foreground by observing the process lifecycle: ON_START
 * stores the current time in the shared startTime, and ON_STOP logs the seconds elapsed since
 * then.
 */
package it.renvetia.abshare.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import co.evmevan.eggoid.extension.error
import java.util.Calendar
import java.util.concurrent.TimeUnit

class UsageStatUtils private constructor() {

    /**
     * Each call adds another observer, so repeated calls log every transition more than once.
     */
    fun register() {
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onForeground() {
                startTime = Calendar.getInstance().timeInMillis
                "FOREGROUND =======".error("LIFECYCLE")
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onBackground() {
                val now = Calendar.getInstance().timeInMillis
                "BACKGROUND ======= (${TimeUnit.MILLISECONDS.toSeconds(now - startTime)})".error("LIFECYCLE")
            }
        })
    }

    companion object :
        AbstractSingletonHolder<UsageStatUtils>(::UsageStatUtils) {

        // Time the app last came to the foreground, in milliseconds
        var startTime: Long = 0
    }

}
