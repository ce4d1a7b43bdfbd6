/*
 * Registers the device's Firebase token with the backend when it is refreshed, unless Shared
 * already records that same token. The user's auth token is read from the default Realm, which is
 * closed straight away, and the network call's subscription is held in compositeDisposable. Shared
 * is updated only on success, so after a failure the token still differs and is sent again on the
 * next refresh.
 */
package it.renvetia.abshare.util

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.network.UserServices

class MyFirebaseId : FirebaseInstanceIdService() {

    var compositeDisposable = CompositeDisposable()

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        val shared = Shared.get(this)
        val token = FirebaseInstanceId.getInstance().token
        token.error("FIREBASE_TOKEN")
        // The stored token is compared with the fresh one; a null stored value also counts as
        // different.
        if (shared.notificationToken == null || shared.notificationToken != token) {
            // Get User Token
            val realm = Realm.getDefaultInstance()
            val userToken = realm.getAuthData(Shared.get(this).lastUser)?.token
            realm.close()

            // Without a Firebase token or an auth record for the last user, nothing is sent and
            // Shared is left unchanged.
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

    override fun onDestroy() {
        super.onDestroy()
        // A pending registration is left to finish: the service may stop as soon as
        // onTokenRefresh returns.
    }
}
