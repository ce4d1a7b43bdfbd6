/*
 * Reports connectivity through the held application context; the nullable result passes through
 * unchanged.
 */
package it.renvetia.abshare.util

import android.content.Context
import co.evmevan.eggoid.extension.isConnectionAvailable

class NetManager(private val applicationContext: Context) {

    fun isConnectedToInternet(): Boolean? = applicationContext.isConnectionAvailable()
}
