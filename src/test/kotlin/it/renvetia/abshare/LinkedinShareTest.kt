/*
 * Runs LinkedIn sharing against a local server that plays both LinkedIn's OAuth token endpoint and
 * its REST API. Setup points the app's OAuth base URL at the server through a system property, and
 * an interceptor rewrites api.linkedin.com requests to the same server. A stub browser is
 * installed so AppAuth can start the sign-in. signIn then feeds back an authorization response
 * carrying the code the server accepts. Flags make the server refuse the token or fail shares, and
 * the body of the last accepted share is kept for the asserts.
 */
package it.renvetia.abshare

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.platform.app.InstrumentationRegistry
import co.evmevan.eggoid.ServiceFactory
import com.fasterxml.jackson.databind.ObjectMapper
import it.renvetia.abshare.activities.PublicContentDetailsActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import okhttp3.Interceptor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress

class LinkedinShareTest : AppTest() {
    /** LinkedIn: token exchange and API. */
    private val linkedin = MockWebServer()
    /**
     * Tests set these flags to make the token exchange or the share call fail. posted holds the
     * body of the last accepted share.
     */
    private var tokenRefused = false
    private var sharesFail = false
    private var posted: String? = null

    @Before
    fun startLinkedin() {
        linkedin.dispatcher = object : Dispatcher() {
            // The checks run in order. The token endpoint comes first because it has no bearer
            // header yet. Every other request needs the li-token bearer or gets 401. Then /v2/me
            // and /v2/shares are answered, and anything else gets 500.
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // as LinkedIn's, the token response has no token_type
                request.path == "/accessToken" -> if (tokenRefused || "code=c0de" !in request.body.readUtf8())
                    MockResponse().setResponseCode(400).setBody("""{"error":"invalid_request"}""")
                else MockResponse().setBody("""{"access_token":"li-token","expires_in":5184000}""")
                request.getHeader("Authorization") != "Bearer li-token" -> MockResponse().setResponseCode(401)
                request.path == "/v2/me" -> MockResponse().setBody("""{"id":"m1"}""")
                request.path == "/v2/shares" && !sharesFail ->
                    MockResponse().setResponseCode(201).setBody("""{"id":"s1"}""").also { posted = request.body.readUtf8() }
                else -> MockResponse().setResponseCode(500)
            }
        }
        linkedin.start(InetAddress.getByName("127.0.0.1"), 0)
        // This is the OAuth base URL the app reads; stopLinkedin clears it.
        System.setProperty("abshare.linkedin.oauth.url", linkedin.url("/").toString())
        // LinkedIn's API (absolute URLs) re-pointed to the local server
        ServiceFactory.addConverterFactory(ServiceFactory.ConverterFactory.forJackson())
        ServiceFactory.addInterceptor(Interceptor { chain ->
            val url = chain.request().url()
            // Only the scheme, host and port change, so the path and query stay the same: /v2/me
            // keeps its path.
            chain.proceed(if (url.host() != "api.linkedin.com") chain.request() else
                chain.request().newBuilder().url(url.newBuilder().scheme("http").host("127.0.0.1").port(linkedin.port).build()).build())
        })
        ServiceFactory.init(System.getProperty("abshare.api.url"))
        // AppAuth signs in through a browser
        val browser = ComponentName("org.browser", "org.browser.Main")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // AppAuth looks for a browser package with signatures, an activity and a browsable
        // http/https VIEW filter.
        packages.installPackage(PackageInfo().apply { packageName = browser.packageName; signatures = arrayOf(Signature("00")) })
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
        })
    }

    @After
    fun stopLinkedin() {
        System.clearProperty("abshare.linkedin.oauth.url")
        linkedin.shutdown()
    }

    @Test
    fun signInThenShareWithTheUsersText() {
        val details = details()
        signIn(details)
        val dialog = dialog(details)!!
        assertEquals("P1", dialog.findViewById<TextView>(R.id.title_tv).text)
        assertEquals("http://127.0.0.1/p1", dialog.findViewById<TextView>(R.id.link_tv).text)
        dialog.findViewById<EditText>(R.id.user_text).setText("Proud of this")
        dialog.findViewById<View>(R.id.share_btn).performClick()
        // the user leaves the app before LinkedIn answers, then comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(details)
        idle()
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(details)
        // The result is reported once the activity has been started again.
        assertEquals(string(R.string.linkedin_share_done), lastToast())
        assertNull(dialog(details))
        // The share id the API returned, s1, is recorded in the backend.
        assertEquals("s1", backend.shares.single { it.network == "linkedin" }.externalId)
        val post = ObjectMapper().readTree(posted)
        // The owner URN is built from m1, the id returned by /v2/me.
        assertEquals("urn:li:person:m1", post.path("owner").asText())
        assertEquals("Proud of this", post.path("text").path("text").asText())
        // the token is kept: the next share needs no sign-in
        details.findViewById<View>(R.id.linkedin_share).performClick()
        idle()
        assertNotNull(dialog(details))
    }

    @Test
    fun refusedSignInAndFailedShare() {
        val details = details()
        // The code exchange fails, so no share dialog opens.
        tokenRefused = true
        signIn(details)
        assertEquals(string(R.string.error), lastToast())
        assertNull(dialog(details))
        tokenRefused = false
        sharesFail = true
        signIn(details)
        dialog(details)!!.findViewById<EditText>(R.id.user_text).setText("Proud of this")
        // The reset makes sure the toast checked next comes from the share, not from the sign-in.
        ShadowToast.reset()
        dialog(details)!!.findViewById<View>(R.id.share_btn).performClick()
        idle()
        assertEquals(string(R.string.error), lastToast())
        // After a failed share, the user's text is kept so the share can be tried again, and
        // nothing is recorded.
        assertEquals("Proud of this", dialog(details)!!.findViewById<EditText>(R.id.user_text).text.toString())
        assertTrue(backend.shares.isEmpty())
    }

    /**
     * Returns the view of the dialog tagged linkedin_share, or null when that dialog is not shown.
     */
    private fun dialog(details: PublicContentDetailsActivity) = (details.supportFragmentManager.findFragmentByTag("linkedin_share") as DialogFragment?)?.view

    /** The browser's sign-in answer, as AppAuth gives it back to the details. */
    private fun signIn(details: PublicContentDetailsActivity) {
        details.findViewById<View>(R.id.linkedin_share).performClick()
        // AppAuth's start intent carries the serialized request. Its state is echoed back so that
        // AppAuth accepts the response.
        val auth = shadowOf(details).nextStartedActivityForResult.intent
        val request = AuthorizationRequest.jsonDeserialize(auth.getStringExtra("authRequest")!!)
        shadowOf(details).receiveResult(auth, Activity.RESULT_OK,
                AuthorizationResponse.Builder(request).setAuthorizationCode("c0de").setState(request.state).build().toIntent())
        idle()
    }
}
