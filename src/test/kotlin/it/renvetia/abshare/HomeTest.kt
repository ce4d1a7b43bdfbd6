/*
 * Checks the home list and the post details screen against the fake backend. It covers the order
 * and paging of posts, opening a post in its web view with the session header, which share buttons
 * a post enables, and rating with rollback when the backend refuses. It also covers offline
 * refresh with retry, and opening a post from an intent that carries its id.
 */
package it.renvetia.abshare

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.activities.PublicContentDetailsActivity
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.fragments.FragmentContentPublic
import it.renvetia.abshare.models.Content
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.google.android.material.R as M

class HomeTest : AppTest() {

    /**
     * Calls the listener directly with fromUser true, as a touch would, then idles so the rating
     * request finishes.
     */
    private fun rate(bar: RatingBar, stars: Float) {
        bar.rating = stars
        bar.onRatingBarChangeListener.onRatingChanged(bar, stars, true)
        idle()
    }

    @Test
    fun listOpensPostThatIsRatedAndShared() {
        val me = user()
        post(1, 1)
        // Only post 2 enables the two social buttons and a survey. Post 3 is inactive and must
        // stay out of the list.
        post(2, 2) { enableFacebook = true; enableLinkedin = true; surveyCollectorHash = "h2"; link = "http://127.0.0.1/p2?x=1" }
        post(3, 3) { active = false }
        val main = login()
        val rv = main.findViewById<RecyclerView>(R.id.post_container_rv)
        // Newest first, with inactive post 3 left out.
        assertEquals(listOf("P2", "P1"), titles(rv))

        rv.getChildAt(0).performClick()
        val details = launch(PublicContentDetailsActivity::class.java, next(main, PublicContentDetailsActivity::class.java)).get()
        val web = shadowOf(details.findViewById<WebView>(R.id.webview))
        // For this post, app=1 is appended to the link after the link's own query.
        assertEquals("http://127.0.0.1/p2?x=1&app=1", web.lastLoadedUrl)
        // The stored session token is sent as the Authorization header.
        assertEquals(Init.realmInstance.getAuthData("mario")?.token, web.lastAdditionalHttpHeaders["Authorization"])
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
                listOf(R.id.linkedin_share, R.id.facebook_share, R.id.instagram_share).map { details.findViewById<View>(it).visibility })
        details.findViewById<View>(R.id.survey_btn).performClick()
        assertEquals("h2", shadowOf(details).nextStartedActivityForResult.intent.getStringExtra("collectorHash"))

        val bar = details.findViewById<RatingBar>(R.id.rate_bar)
        rate(bar, 4f)
        // The rating is saved in two places: in the backend under (user, post) and in the local
        // Realm content.
        assertEquals(4, backend.feedbacks[me.id to 2])
        assertEquals(4, Init.realmInstance.where(Content::class.java).equalTo("id", 2).findFirst()?.feedback)
        // the backend no longer knows the post: the bar returns to the last accepted rating
        backend.posts.clear()
        rate(bar, 2f)
        assertEquals(4f, bar.rating)
        assertEquals(string(R.string.error), lastToast())
    }

    @Test
    fun pagingRefreshAndOffline() {
        user()
        (1..12).forEach { post(it, it) }
        val main = login()
        val home = main.supportFragmentManager.findFragmentByTag("0") as FragmentContentPublic
        online(false)
        home.onRefresh()
        idle()
        assertEquals(string(R.string.error_connectionErrorTitle), main.findViewById<TextView>(M.id.snackbar_text).text)
        online(true)
        // The snackbar's action retries the load, now that the connection is back.
        main.findViewById<View>(M.id.snackbar_action).performClick()
        val rv = main.findViewById<RecyclerView>(R.id.post_container_rv)
        // the first page holds the 10 newest posts; reaching its end loads the older page
        assertEquals((12 downTo 3).map { "P$it" }, titles(rv))
        // The second reading also holds the older page, appended after the first.
        assertEquals((12 downTo 1).map { "P$it" }, titles(rv))

        post(13, 13)
        home.onRefresh()
        // After a refresh, the new post heads the list.
        assertEquals("P13", titles(rv)[0])
    }

    @Test
    fun plainPostMissingPostAndBackFromNotification() {
        user()
        login()
        post(1, 1) { complex = false }
        // not stored yet: fetched from the backend
        val details = launch(PublicContentDetailsActivity::class.java,
                Intent("it.renvetia.abshare.PUBLIC_CONTENT").putExtra("content_id", "1")).get()
        val web = shadowOf(details.findViewById<WebView>(R.id.webview))
        assertEquals("http://127.0.0.1/p1", web.lastLoadedUrl)
        // This plain post loads its link unchanged, with no auth header and no survey.
        assertTrue(web.lastAdditionalHttpHeaders.isEmpty())
        assertEquals(View.GONE, details.findViewById<View>(R.id.survey_view_switcher).visibility)
        details.onBackPressed()
        next(details, MainActivity::class.java)

        // One intent carries an id the backend does not know and the other carries no id. Both end
        // in the same toast and a finishing activity.
        for (intent in listOf(Intent().putExtra("content_id", 99), Intent())) {
            val missing = launch(PublicContentDetailsActivity::class.java, intent).get()
            assertEquals("Post non trovato", lastToast())
            assertTrue(missing.isFinishing)
        }
    }
}
