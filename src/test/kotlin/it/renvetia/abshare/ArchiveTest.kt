/*
 * Runs the Archive tab against the stub backend. An offline start shows the connection snackbar,
 * whose action reloads once the device is back online. Shared posts arrive a page at a time with
 * analytics counts, a refresh picks up a new share, and a refresh with an expired token leads to
 * the splash screen.
 */
package it.renvetia.abshare

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Share
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.fragments.FragmentArchive
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date
import com.google.android.material.R as M

class ArchiveTest : AppTest() {

    @Test
    fun sharedPostsWithCountsPagingRefreshOfflineAndLogout() {
        val me = user()
        // posts 1..11 shared in the reverse order of their release, post 12 never shared
        (1..12).forEach { post(it, it) }
        (1..11).forEach { backend.shares += Share(it, "instagram", me.id, it, null, Date(100_000L - it)) }
        // A second share of post 11, on facebook, carrying the id whose analytics are stubbed
        // next.
        backend.shares += Share(12, "facebook", me.id, 11, "f11", Date(0))
        backend.fbAnalytics["f11"] = ObjectMapper().readTree("""{"likes":3,"comments":2}""")
        val main = login()
        online(false)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_archive
        idle()
        assertEquals(string(R.string.error_connectionErrorTitle), main.findViewById<TextView>(M.id.snackbar_text).text)
        online(true)
        main.findViewById<View>(M.id.snackbar_action).performClick()

        val rv = main.findViewById<RecyclerView>(R.id.post_container_rv)
        // the newest page holds the posts released last; reaching its end loads the older page
        assertEquals((2..11).map { "P$it" }, titles(rv))
        assertEquals((1..11).map { "P$it" }, titles(rv))
        // Row 10 is post 11: its likes and comments come from the stubbed analytics, and it has
        // two shares.
        assertEquals(listOf("3", "2", "2"), listOf(R.id.like_count_tv, R.id.share_count_tv, R.id.comment_count_tv)
                .map { rv.getChildAt(10).findViewById<TextView>(it).text.toString() })

        // Tag "2" is the archive's index in Fragments.
        val archive = main.supportFragmentManager.findFragmentByTag("2") as FragmentArchive
        backend.shares += Share(13, "instagram", me.id, 12, null, Date(200_000L))
        archive.onRefresh()
        assertEquals("P12", titles(rv)[0])

        // An expired token makes the refresh fail authorization, which must start the splash
        // screen.
        backend.expireToken(Init.realmInstance.getAuthData("mario")!!.token!!)
        archive.onRefresh()
        next(main, Splashscreen::class.java)
    }
}
