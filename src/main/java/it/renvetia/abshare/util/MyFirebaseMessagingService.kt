/*
 * Handles Firebase messaging events in two ways. On a new token it registers the current Firebase
 * token with the backend, with the same check against Shared and the same Realm lookup as
 * MyFirebaseId. Shared is updated only after the backend call succeeds. Each incoming message is
 * shown as a high-priority, auto-cancelling notification whose tap opens Splashscreen.
 */
package it.renvetia.abshare.util

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import it.renvetia.abshare.R
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.network.UserServices

class MyFirebaseMessagingService : FirebaseMessagingService(){

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        val shared = Shared.get(this)
        val token = FirebaseInstanceId.getInstance().token
        token.error("FIREBASE_TOKEN")
        // The token sent is the one read from FirebaseInstanceId, and it is registered only if it
        // differs from the stored one.
        if (shared.notificationToken == null || shared.notificationToken != token) {
            // Get User Token
            val realm = Realm.getDefaultInstance()
            val userToken = realm.getAuthData(Shared.get(this).lastUser)?.token
            realm.close()

            if (token != null && userToken != null) {
                network(ServiceFactory().with(UserServices::class).subscribeNotifications(userToken, token), compositeDisposable, {
                    shared.notificationToken = token
                    "Notification token registered".error("NotificationToken")
                }, {
                    it.error("NotificationToken")
                })
            }
        }
    }

    /**
     * The subscription started in onNewToken is held here; the property is initialised at
     * construction, so it exists before any callback runs.
     */
    private var compositeDisposable = CompositeDisposable()

    override fun onMessageReceived(message: RemoteMessage) {
        showNotification(message)
    }

    private fun showNotification(message: RemoteMessage) {
        // The message id is used both as the builder's channel id and as the notify tag, so
        // messages with different ids get separate notifications under the same numeric id.
        NotificationCompat.Builder(application, message.messageId.toString()).apply {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent that launches Splashscreen.
            val intent = PendingIntent.getActivity(this@MyFirebaseMessagingService, 0, Intent(this@MyFirebaseMessagingService, Splashscreen::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            setAutoCancel(true)
            setSmallIcon(R.drawable.ic_notification)
            // Title and body come only from the notification payload, so a data-only message
            // produces a notification without text.
            setContentTitle(message.notification?.title)
            setContentText(message.notification?.body)
            setDefaults(NotificationCompat.DEFAULT_ALL)
            setContentIntent(intent)
            priority = NotificationCompat.PRIORITY_HIGH
        }.let {
            (application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(message.messageId, 125647, it.build())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending registration is left to finish: the service may stop as soon as onNewToken
        // returns.
    }
}
