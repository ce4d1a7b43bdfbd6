// Stand-in for Firebase's FirebaseInstanceIdService: a Service told of token refreshes through onTokenRefresh
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseInstanceIdService : Service() {
    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
