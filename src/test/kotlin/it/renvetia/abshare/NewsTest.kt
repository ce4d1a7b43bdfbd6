/*
 * Drives the news tab end to end against the stub backend: seeding posts, listing them, opening
 * one in the details screen, downloading its attachments, answering a survey, and coping with
 * offline, paging and server errors. Each test seeds posts before logging in. It then switches tab
 * through the bottom navigation and calls idle() after each action, so queued work finishes before
 * the assertions.
 */
package it.renvetia.abshare

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.activities.PrivateContentDetailsActivity
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.fragments.FragmentNews
import it.renvetia.abshare.models.ContentAttachment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import com.google.android.material.R as M

class NewsTest : AppTest() {

    /**
     * Selects the news item on the bottom navigation and idles so the fragment and its first load
     * settle; it returns the same activity so it can wrap login() directly.
     */
    private fun newsTab(main: MainActivity): MainActivity = main.also {
        it.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_news
        idle()
    }

    @Test
    fun newsOpenPostWithAttachmentsAndSurvey() {
        user()
        // Of these five posts, the inactive one and the one left without isPrivate are absent from
        // the expected list, which runs newest first: P5, P4, P1.
        post(1, 1) { isPrivate = true; surveyCollectorHash = "h1" }
        post(2, 2) { isPrivate = true; active = false }
        post(3, 3)
        post(4, 4) { isPrivate = true }
        // One attachment has a plain URL and the other has a path that climbs above the host root
        // with ../ segments; the download step later expects only the first to be enqueued.
        post(5, 5) { isPrivate = true; attachments.add(ContentAttachment(1, "http://127.0.0.1/a.pdf"))
            attachments.add(ContentAttachment(2, "http://127.0.0.1/../../../../a.pdf")) }
        val main = newsTab(login())
        val rv = main.findViewById<RecyclerView>(R.id.post_container_rv)
        assertEquals(listOf("P5", "P4", "P1"), titles(rv))

        // Tapping the first row opens the newest post, P5; next() yields the intent that was
        // started, and that intent is relaunched as a real activity.
        rv.getChildAt(0).performClick()
        val details = launch(PrivateContentDetailsActivity::class.java, next(main, PrivateContentDetailsActivity::class.java)).get()
        val web = details.findViewById<WebView>(R.id.webview)
        // The page URL has app=1 appended, and the Authorization header must equal the stored auth
        // token of the logged-in user.
        assertEquals("http://127.0.0.1/p5?app=1", shadowOf(web).lastLoadedUrl)
        assertEquals(Init.realmInstance.getAuthData("mario")?.token, shadowOf(web).lastAdditionalHttpHeaders["Authorization"])
        // the page reports its height
        (shadowOf(web).getJavascriptInterface("AndroidInterface") as PrivateContentDetailsActivity.JSInterface).updateHeight("100")
        idle()
        // The reported height is in dp and becomes pixels through the density, truncated to Int:
        // for example, 100 at density 2.0 gives 200.
        assertEquals((100 * details.resources.displayMetrics.density).toInt(), web.layoutParams.height)

        // without the storage permission it is asked for; once granted, only the attachment inside Downloads is enqueued
        details.findViewById<View>(R.id.download_ll).performClick()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(details).lastRequestedPermission.requestedPermissions[0])
        val dm = shadowOf(details.getSystemService(DownloadManager::class.java))
        assertEquals(0, dm.requestCount)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric does not answer permission prompts itself, so the callback is delivered by
        // hand with the request code of the last request.
        details.onRequestPermissionsResult(shadowOf(details).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, dm.requestCount)
        assertEquals("http://127.0.0.1/a.pdf", shadowOf(dm.getRequest(0)).uri.toString())
        // The destination is the public Downloads directory plus the file name taken from the URL.
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf").path, shadowOf(dm.getRequest(0)).destination.path)

        // opened from a notification: survey, no attachments, back to Main
        val survey = launch(PrivateContentDetailsActivity::class.java,
                Intent("it.renvetia.abshare.PRIVATE_CONTENT").putExtra("content_id", 1)).get()
        assertEquals(View.GONE, survey.findViewById<View>(R.id.download_ll).visibility)
        survey.findViewById<View>(R.id.survey_btn).performClick()
        val started = shadowOf(survey).nextStartedActivityForResult
        // The survey button starts an activity for result carrying the post's collector hash;
        // returning RESULT_OK switches the ViewSwitcher to its second child.
        assertEquals("h1", started.intent.getStringExtra("collectorHash"))
        shadowOf(survey).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        assertEquals(1, survey.findViewById<ViewSwitcher>(R.id.survey_view_switcher).displayedChild)
        // This activity was launched from the notification action rather than from Main, so back
        // is expected to start MainActivity.
        survey.onBackPressed()
        next(survey, MainActivity::class.java)
    }

    @Test
    fun offlineRetryPagingAndServerError() {
        user()
        (1..11).forEach { post(it, it) { isPrivate = true } }
        val main = login()
        // Connectivity is turned off only after login, so the news tab's first load fails and
        // shows the connection snackbar.
        online(false)
        newsTab(main)
        assertEquals(string(R.string.error_connectionErrorDesc), main.findViewById<TextView>(M.id.snackbar_text).text)
        online(true)
        // The snackbar action retries the load once connectivity is back.
        main.findViewById<View>(M.id.snackbar_action).performClick()
        val rv = main.findViewById<RecyclerView>(R.id.post_container_rv)
        // reaching the end of the newest page loads the older one
        assertEquals((11 downTo 2).map { "P$it" }, titles(rv))
        // Eleven posts give a first page of ten, P11 down to P2; the next read finds P1 appended
        // from the older page.
        assertEquals((11 downTo 1).map { "P$it" }, titles(rv))
        // a company that is not the user's: the backend refuses it
        Init.realmInstance.getAuthData("mario")!!.companyId = 2
        (main.supportFragmentManager.findFragmentByTag("1") as FragmentNews).onRefresh()
        idle()
        // The refused refresh appears as the generic server-error toast.
        assertEquals(string(R.string.error_server), lastToast())
    }
}
