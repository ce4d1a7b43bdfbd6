/*
 * Exercises push handling: app lifecycle logging, token delivery from the messaging and
 * instance-id services to the backend and preferences, display of an incoming message as a
 * notification, and the deep-link actions that open badges and public or private content. The
 * messaging getter builds and creates a fresh service on every access. newToken() deletes the
 * current instance id, so the next token read returns a new value. post() adds one content row to
 * the stub backend.
 */
package it.renvetia.abshare

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.activities.PrivateContentDetailsActivity
import it.renvetia.abshare.activities.PublicContentDetailsActivity
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.fragments.FragmentAchievementsContainer
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.util.MyFirebaseId
import it.renvetia.abshare.util.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class PushTest : AppTest() {

    private val messaging get() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /** Firebase hands out a new token. */
    private fun newToken(): String = FirebaseInstanceId.getInstance().run { deleteInstanceId(); token!! }

    /**
     * Each call adds a non-complex post in company 1 and campaign 1; the link ends with true or
     * false, so public and private posts get different URLs.
     */
    private fun post(private: Boolean) = backend.addPost(Content().apply {
        companyId = 1; campaignId = 1; isPrivate = private; complex = false; link = "http://127.0.0.1/post$private"
    })

    @Test
    fun tokensNotificationsAndDeepLinks() {
        val me = user()
        login()
        // The process comes to the foreground and leaves it (the counters behind it outlive each test's app)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).apply {
            // An initial STOP puts the registry in a known state before the log is cleared, so
            // only the following START and STOP are logged.
            handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            ShadowLog.clear()
            handleLifecycleEvent(Lifecycle.Event.ON_START)
            handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
        // Only the first word of each LIFECYCLE log entry is compared, and duplicates are removed,
        // so repeated messages still match the two-element list.
        assertEquals(listOf("FOREGROUND", "BACKGROUND"), ShadowLog.getLogsForTag("LIFECYCLE").map { it.msg.substringBefore(' ') }.distinct())

        // each service stops as soon as it has passed the token on
        val token = newToken()
        // backend.notificationTokens is keyed by user id, so the entry for this user must hold the
        // token that was passed in.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().apply { get().onNewToken(token) }.destroy()
        idle()
        assertEquals(token, backend.notificationTokens[me.id])
        assertEquals(token, shared.notificationToken)
        val refreshed = newToken()
        // The instance-id refresh callback reads the token itself instead of receiving it, and it
        // must end in the same two places as onNewToken.
        Robolectric.buildService(MyFirebaseId::class.java).create().apply { get().onTokenRefresh() }.destroy()
        idle()
        assertEquals(refreshed, backend.notificationTokens[me.id])
        assertEquals(refreshed, shared.notificationToken)

        // A message with a notification payload posts exactly one notification, and tapping it
        // opens Splashscreen.
        messaging.onMessageReceived(RemoteMessage("m1", RemoteMessage.Notification("New post", "Read it")))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("New post", shadowOf(notification).contentTitle)
        assertEquals("Read it", shadowOf(notification).contentText)
        assertEquals(Splashscreen::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // Each deep-link action is launched directly: the badge action shows the achievements
        // fragment, and the content actions load the post link into the web view.
        val main = launch(MainActivity::class.java, Intent(ACTION_GO_TO_BADGE)).get()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is FragmentAchievementsContainer)
        val public = post(false)
        // The public screen takes content_id as a String, while the private one below takes the
        // numeric id.
        val details = launch(PublicContentDetailsActivity::class.java,
                Intent(ACTION_GO_TO_PUBLIC_CONTENT).putExtra("content_id", public.id.toString())).get()
        assertEquals(public.link, shadowOf(details.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        val private = post(true)
        val news = launch(PrivateContentDetailsActivity::class.java,
                Intent(ACTION_GO_TO_PRIVATE_CONTENT).putExtra("content_id", private.id)).get()
        assertEquals(private.link, shadowOf(news.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun tokenIsStoredOnlyOnceAccepted() {
        user()
        login()
        // The token stored at login is kept so it can be compared after the rejected upload.
        val stored = shared.notificationToken
        backend.notificationTokens.clear()
        // Resending the token the app already holds posts nothing to the backend.
        messaging.onNewToken(FirebaseInstanceId.getInstance().token!!)
        idle()
        assertTrue(backend.notificationTokens.isEmpty())

        // With backend.tokens cleared, the new token is not accepted, and the stored preference
        // keeps its earlier value.
        backend.tokens.clear()
        messaging.onNewToken(newToken())
        idle()
        assertEquals(stored, shared.notificationToken)
        assertTrue(backend.notificationTokens.isEmpty())
    }
}
