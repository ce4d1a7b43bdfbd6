// Stand-in for Firebase's RemoteMessage: a push message with its id and notification title/body
package com.google.firebase.messaging

class RemoteMessage(val messageId: String?, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
