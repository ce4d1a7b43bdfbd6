/*
 * Runs the app's Facebook sharing and analytics against a local HTTPS server that answers as the
 * Graph API. A proxy selector sends only graph.facebook.com traffic to that server. FacebookTest
 * sets up the server, its TLS and a single-thread SDK executor before each test, and puts the
 * JVM-wide proxy selector, socket factory and executor back afterwards. Subclasses fill `answers`
 * to choose Graph responses by path. FacebookShareTest drives the share button through the SDK's
 * login and native share dialog by feeding crafted activity results back, and
 * FacebookAnalyticsTest checks which per-post counts are uploaded after login.
 */
package it.renvetia.abshare

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import backend.Share
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.internal.NativeProtocol
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.extensions.getAuthData
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.util.Date
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/** The JVM's HttpURLConnection cannot send a GET in chunked mode: the SDK's connections without it. */
@Implements(GraphRequest::class)
class ShadowGraphRequest {
    companion object {
        @JvmStatic
        @Implementation
        fun createConnection(url: URL) = url.openConnection() as HttpURLConnection
    }
}

/** Facebook's Graph API answered by a local HTTPS server, which the SDK reaches as its proxy. */
@Config(shadows = [ShadowGraphRequest::class])
abstract class FacebookTest : AppTest() {
    /**
     * One server plays both roles: it accepts the proxy's CONNECT and then speaks TLS inside the
     * tunnel.
     */
    private val graph = MockWebServer()
    /** Graph path (no version) -> JSON answer; others get an error. */
    val answers = mutableMapOf<String, String>()
    /**
     * These are process-wide defaults read when the instance is built, before startGraph replaces
     * them, so stopGraph can put each one back.
     */
    private val proxies = ProxySelector.getDefault()
    private val sockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val executor = FacebookSdk.getExecutor()
    /**
     * It is created per instance and shut down in stopGraph.
     */
    private val serial = Executors.newSingleThreadExecutor()

    /**
     * Order matters here. The server must be listening before its port goes into the proxy, and
     * the selector and socket factory must be in place before the SDK sends anything.
     */
    @Before
    fun startGraph() {
        // The certificate names graph.facebook.com, so the hostname check passes for the SDK's
        // URLs. The same certificate is both the server's key and the only trusted root.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("graph.facebook.com").build()
        val certs = HandshakeCertificates.Builder().heldCertificate(cert).addTrustedCertificate(cert.certificate()).build()
        // This one context serves the server side and, through setDefaultSSLSocketFactory below,
        // the client side, so the client trusts the self-signed certificate.
        val tls = SSLContext.getInstance("TLS").apply { init(arrayOf(certs.keyManager()), arrayOf(certs.trustManager()), null) }
        // Passing true makes the server expect a proxy CONNECT before the TLS handshake.
        graph.useHttps(tls.socketFactory, true)
        graph.dispatcher = object : Dispatcher() {
            // each connection opens with the proxy's CONNECT, then TLS
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            // CONNECT gets an empty 200 that opens the tunnel. Other paths lose their leading
            // version and slashes, so /v3.2/me/feed looks up "me/feed". A path with no entry gets
            // a 400 Graph error with code 100.
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") MockResponse() else
                answers[request.requestUrl.encodedPath().replace(Regex("^/v[0-9.]+"), "").trim('/')]?.let { MockResponse().setBody(it) }
                        ?: MockResponse().setResponseCode(400).setBody("""{"error":{"message":"unknown","code":100}}""")
        }
        // Port 0 takes any free port, which is then read back through graph.port.
        graph.start(InetAddress.getByName("127.0.0.1"), 0)
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", graph.port))
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.host == "graph.facebook.com") proxy else Proxy.NO_PROXY)
            // Nothing is retried: the connection reports the failure itself.
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        // This default is global to the JVM, which is why stopGraph restores it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Graph requests one at a time, in order; the SDK's wait for Play services' advertising id would hold that thread
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        FacebookSdk.setExecutor(serial)
        // Every test starts with both permissions granted. Tests that need fewer call
        // refreshGrants again, and the new call replaces this answer.
        refreshGrants("public_profile", "user_posts")
    }

    /** A session's token refresh (me/permissions and oauth/access_token in one batch) that grants [permissions]. */
    fun refreshGrants(vararg permissions: String) {
        // For example, refreshGrants("public_profile") gives
        // [{\"permission\":\"public_profile\",\"status\":\"granted\"}]. The quotes are escaped
        // because this text sits inside each batch item's string body.
        val granted = permissions.joinToString(",") { """{\"permission\":\"$it\",\"status\":\"granted\"}""" }
        // The batch items answer the batch requests in order: the permissions first, then the
        // token refresh.
        answers[""] = """[{"code":200,"body":"{\"data\":[$granted]}"},""" +
                """{"code":200,"body":"{\"access_token\":\"fb-token\",\"expires_at\":4102444800}"}]"""
    }

    /**
     * Undoes startGraph's global changes and clears the current token, so no session carries over
     * into the next test.
     */
    @After
    fun stopGraph() {
        AccessToken.setCurrentAccessToken(null)
        FacebookSdk.setExecutor(executor)
        // shutdown lets queued tasks finish but accepts no new ones.
        serial.shutdown()
        ProxySelector.setDefault(proxies)
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets)
        graph.shutdown()
    }

    /**
     * Builds a token for user "10" under the SDK's application id. That id is the prefix the share
     * test expects in the recorded post id, as in "10_9". The default permissions match the grants
     * made in startGraph.
     */
    fun token(vararg permissions: String = arrayOf("public_profile", "user_posts")) =
            AccessToken("fb-token", FacebookSdk.getApplicationId(), "10", permissions.toList(), null, null, null, null, null, null)
}

/**
 * Each test clicks the share button and plays the SDK's started activities by hand:
 * FacebookActivity for the login and the Facebook app for the share. Their results are fed back
 * through receiveResult.
 */
class FacebookShareTest : FacebookTest() {

    @Test
    fun loginThenShareRecordsTheNewPost() {
        facebookApp()
        val details = details()
        // the session's token may not read the user's posts: the app logs in again to ask for that
        AccessToken.setCurrentAccessToken(token("public_profile"))
        refreshGrants("public_profile")
        // Of the three entries, 5 has no type, 7 is a link added by the user, and only 9 is a
        // status of type shared_story.
        answers["me/feed"] = """{"data":[{"id":"5"},{"id":"7","type":"link","status_type":"added"},{"id":"9","type":"status","status_type":"shared_story"}]}"""
        details.findViewById<View>(R.id.facebook_share).performClick()
        val login = startedForResult(details) { it.component?.className == FacebookActivity::class.java.name }
        val request = loginRequest(login)
        // The permissions set is private, so it is read by reflection. Only the missing user_posts
        // is requested, not the already granted public_profile.
        assertEquals(setOf("user_posts"), request.javaClass.getDeclaredMethod("getPermissions").apply { isAccessible = true }.invoke(request))
        // A successful login result lets the app go on to open the share dialog.
        shadowOf(details).receiveResult(login, Activity.RESULT_OK, loginResult(login))
        val shared = posted(details)
        assertEquals("http://127.0.0.1/p1", shared.getString("LINK"))
        assertEquals("Read this", shared.getString("QUOTE"))
        until { backend.shares.isNotEmpty() }
        // the feed's newest shared story, joined with the user id
        assertEquals("10_9", backend.shares.single().externalId)
        assertEquals(string(R.string.postList_shareSuccessTitle), lastToast())
    }

    @Test
    fun backendRefusals() {
        facebookApp()
        // The link points to facebook.com. The share then carries no quote, as the assert below
        // checks.
        val details = details { link = "https://www.facebook.com/acme/videos/3" }
        AccessToken.setCurrentAccessToken(token())
        answers["me/feed"] = """{"data":[{"id":"10_9","type":"status","status_type":"shared_story"}]}"""
        // With no posts, the backend refuses to record the share, which shows the server error
        // toast.
        backend.posts.clear()
        details.findViewById<View>(R.id.facebook_share).performClick()
        assertNull(posted(details).getString("QUOTE"))
        until { lastToast() == string(R.string.error_server) }
        // An expired session makes the next share sign the user out and return to the splash
        // screen.
        backend.expireToken(Init.realmInstance.getAuthData("mario")!!.token!!)
        details.findViewById<View>(R.id.facebook_share).performClick()
        posted(details)
        until { shared.lastUser == null }
        next(details, Splashscreen::class.java)
    }

    @Test
    fun shareDialogErrors() {
        val details = details()
        AccessToken.setCurrentAccessToken(token())
        failedShare(details)
        assertEquals("market://details?id=com.facebook.katana", shadowOf(details).nextStartedActivity.dataString)
        online(false)
        failedShare(details)
        assertEquals(string(R.string.error_connectionErrorTitle), (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text)
    }

    /** The SDK's login request that FacebookActivity is started with. */
    private fun loginRequest(login: Intent) = login.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!

    /** What FacebookActivity gives back after a login granting [token]. */
    private fun loginResult(login: Intent): Intent {
        // LoginClient.Result's factory is not public, so it is found and called by reflection. It
        // pairs the original request with a token that has the default permissions.
        val request = loginRequest(login)
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
                .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
                .apply { isAccessible = true }.invoke(null, request, token())
        return Intent().putExtra("com.facebook.LoginFragment:Result", result as Parcelable)
    }

    /** The share dialog's request to the Facebook app, answered as posted; gives its content. */
    private fun posted(details: Activity): Bundle {
        // The share dialog starts an activity in the Facebook app's package. The answer reports
        // the "post" completion gesture.
        val share = startedForResult(details) { it.`package` == "com.facebook.katana" }
        shadowOf(details).receiveResult(share, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(share, bundleOf("completionGesture" to "post"), null))
        // The returned bundle holds the share's method arguments, such as LINK and QUOTE.
        return NativeProtocol.getMethodArgumentsFromIntent(share)
    }

    /** Without the Facebook app the SDK's FacebookActivity passes the dialog's error back. */
    private fun failedShare(details: Activity) {
        details.findViewById<View>(R.id.facebook_share).performClick()
        // Without the app, the SDK starts its own FacebookActivity with the pass-through action.
        // Creating that activity for real produces the error result that is fed back here.
        val request = startedForResult(details) { it.action == FacebookActivity.PASS_THROUGH_CANCEL_ACTION }
        val facebook = shadowOf(Robolectric.buildActivity(FacebookActivity::class.java, request).create().get())
        shadowOf(details).receiveResult(request, facebook.resultCode, facebook.resultIntent)
        idle()
    }

    /** Waits for an activity started for a result that [matches] (newest first). */
    private fun startedForResult(details: Activity, matches: (Intent) -> Boolean): Intent {
        // Polls because the start may follow background work. Peeking leaves the entry in place
        // until it matches, and only then is it taken.
        until { shadowOf(details).peekNextStartedActivityForResult()?.intent?.let(matches) == true }
        return shadowOf(details).nextStartedActivityForResult.intent
    }

    /** The Facebook app as the SDK finds it: platform activity and protocol versions. */
    private fun facebookApp() {
        // the SDK skips the app's signature check on a "generic" build of a debuggable app
        ShadowBuild.setBrand("generic")
        // Sets the debuggable flag on the application info that the SDK's context reports.
        FacebookSdk.getApplicationContext().applicationInfo.run { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        val katana = "com.facebook.katana"
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The SDK finds the app in two ways: it resolves the platform action to an activity in
        // this package, and it queries the provider at the platform authority for the protocol
        // versions it supports.
        val activity = ComponentName(katana, "$katana.ProxyActivity")
        packages.addActivityIfNotPresent(activity)
        packages.addIntentFilterForActivity(activity, IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        packages.addOrUpdateProvider(ProviderInfo().apply { packageName = katana; name = "$katana.Provider"; authority = "$katana.provider.PlatformProvider" })
        ShadowContentResolver.registerProviderInternal("$katana.provider.PlatformProvider", object : ContentProvider() {
            // Every query answers with the same two supported protocol versions.
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                    MatrixCursor(arrayOf("version")).apply { addRow(arrayOf(NativeProtocol.PROTOCOL_VERSION_20130618)); addRow(arrayOf(NativeProtocol.PROTOCOL_VERSION_20170417)) }

            // The remaining methods are required by ContentProvider and do nothing.
            override fun onCreate() = true
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
    }
}

class FacebookAnalyticsTest : FacebookTest() {

    @Test
    fun firstPageUploadsTheCountsOfSharedPosts() {
        val mario = user()
        post(1, 1)
        post(2, 2)
        // post 1's last share has no Facebook id
        listOf(1 to "10_1", 1 to null, 2 to "10_2", 2 to "10_3").forEach { (post, fbId) -> backend.shares += Share(backend.shares.size + 1, "facebook", mario.id, post, fbId, Date()) }
        // the second comment is a sticker: it has no message
        val counts = { shares: String ->
            """{"likes":{"data":[],"summary":{"total_count":3}},"reactions":{"data":[{"id":"21","name":"Ann","type":"LOVE"}],"summary":{"total_count":4}},""" +
                    """"comments":{"data":[{"id":"31","created_time":"2020-01-01T10:00:00+0000","from":{"id":"22","name":"Bob"},"message":"Hi"},""" +
                    """{"id":"32","created_time":"2020-01-01T11:00:00+0000","from":{"id":"23","name":"Cy"}}],"summary":{"total_count":1}}$shares}"""
        }
        // Only 10_1 carries a shares count, so 10_2 uploads 0 shares.
        answers["10_1"] = counts(""","shares":{"count":2}""")
        answers["10_2"] = counts("")
        // 10_3: the Graph request fails, that post is skipped
        AccessToken.setCurrentAccessToken(token())
        // Logging in loads the first page, and the analytics upload follows from that.
        login()
        until { backend.fbData.isNotEmpty() }
        // Each upload becomes [likes, reactions, comments, shares]. Comments take the summary
        // total_count of 1, not the two data entries, so 10_1 gives [3, 4, 1, 2].
        val uploaded = backend.fbAnalytics.mapValues { (_, a) -> listOf("likes", "reactions", "comments", "shares").map { a.path(it).asInt() } }
        assertEquals(mapOf("10_1" to listOf(3, 4, 1, 2), "10_2" to listOf(3, 4, 1, 0)), uploaded)
        // The detailed upload holds one entry per post under data, keyed here by fbPostId.
        val details = backend.fbData.single().path("data").associateBy { it.path("fbPostId").asText() }
        assertEquals("Ann", details["10_1"]!!.path("reactions").path("data")[0].path("name").asText())
        assertEquals("Bob", details["10_2"]!!.path("comments").path("data")[0].path("from").path("name").asText())
    }
}
