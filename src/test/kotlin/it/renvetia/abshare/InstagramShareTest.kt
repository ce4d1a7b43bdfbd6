/*
 * Drives the Instagram share path. The app asks for the user's Instagram nickname and shows a
 * clipboard notice. It then downloads the post image into the cache and hands it to Instagram
 * through a FileProvider URI, with the description on the clipboard. A local server serves the
 * image, and the tests install a stub Instagram package when they need one. They check the store
 * redirect, backend refusals of the nickname and the share, an expired session, and when a cached
 * image is reused.
 */
package it.renvetia.abshare

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.renvetia.abshare.activities.PublicContentDetailsActivity
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.models.Content
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.util.Base64

private const val INSTAGRAM = "com.instagram.android"

class InstagramShareTest : AppTest() {
    /** Serves the post image (a 1x1 PNG). */
    private val images = MockWebServer()

    @Before
    fun serveImage() {
        // Decoded once per test; the dispatcher answers every path with these bytes.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        images.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(png))
        }
        images.start(InetAddress.getByName("127.0.0.1"), 0)
        // FileProvider keeps its roots for the process, but each test's app has its own cache dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopImages() = images.shutdown()

    /**
     * Options for details(): they enable the Instagram button and point the post image at the
     * local server.
     */
    private fun post(): Content.() -> Unit = { enableInstagram = true; ogImage = images.url("/p1.png").toString(); ogDescription = "Look at this" }

    @Test
    fun nicknameImageNoticeThenInstagram() {
        installInstagram()
        val details = details(block = post())
        details.findViewById<View>(R.id.instagram_share).performClick()
        val nickname = dialog()
        // The @ typed here is stripped before saving, as the asserts below show.
        nickname.inputEditText!!.setText("@mario.ig")
        nickname.getActionButton(DialogAction.POSITIVE).performClick()
        until { dialog() !== nickname }
        val notice = dialog()
        // A checked box is kept as avoidInstagramClipboardWarning, which the last asserts read.
        notice.isPromptCheckBoxChecked = true
        notice.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        val instagram = shadowOf(details).nextStartedActivity
        assertEquals(ComponentName(INSTAGRAM, "com.instagram.share.handleractivity.ShareHandlerActivity"), instagram.component)
        // The same cache file, 1-1-1, is checked on disk at the end.
        assertEquals("content://it.renvetia.abshare.provider/cache/1-1-1", instagram.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        // The post's description is put on the clipboard, ready to paste in Instagram.
        assertEquals("Look at this", details.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("mario.ig", backend.users[0].instagramNick)
        assertEquals("mario.ig", Init.realmInstance.getAuthData("mario")!!.instagramHandle)
        assertEquals("instagram", backend.shares.single().network)
        assertTrue(shared.avoidInstagramClipboardWarning)
        assertTrue(File(details.cacheDir, "1-1-1").length() > 0)
    }

    @Test
    fun storeWhenMissingAndNicknameRefusals() {
        val details = details(block = post())
        details.findViewById<View>(R.id.instagram_share).performClick()
        // With Instagram not installed, the button opens its store page.
        assertEquals("market://details?id=$INSTAGRAM", shadowOf(details).nextStartedActivity.dataString)
        installInstagram()
        // a company that is not the user's: the backend refuses
        Init.realmInstance.executeTransaction { it.getAuthData("mario")!!.companyId = 2 }
        setNickname(details)
        assertEquals(string(R.string.error_server), lastToast())
        Init.realmInstance.executeTransaction { it.getAuthData("mario")!!.companyId = 1 }
        // An expired token on the nickname save sends the user to the splash screen.
        backend.expireToken(Init.realmInstance.getAuthData("mario")!!.token!!)
        setNickname(details)
        next(details, Splashscreen::class.java)
    }

    @Test
    fun cachedImageReusedUnlessTooSmall() {
        installInstagram()
        // A nickname is already set and the notice is turned off, so a click goes straight to
        // Instagram.
        val details = details(user().apply { instagramNick = "mario.ig" }, post())
        shared.avoidInstagramClipboardWarning = true
        val cached = File(details.cacheDir, "1-1-1")
        // A cached file of 101 bytes is reused as it is, while one of 100 bytes is downloaded
        // again. This pair of sizes marks the boundary between the two cases.
        cached.writeBytes(ByteArray(101))
        details.findViewById<View>(R.id.instagram_share).performClick()
        idle()
        assertEquals(INSTAGRAM, shadowOf(details).nextStartedActivity.component?.packageName)
        assertTrue(cached.readBytes().contentEquals(ByteArray(101)))
        cached.writeBytes(ByteArray(100))
        details.findViewById<View>(R.id.instagram_share).performClick()
        // The new download is visible once the second share has been recorded.
        until { backend.shares.size == 2 }
        assertFalse(cached.readBytes().contentEquals(ByteArray(100)))
        // the backend refuses the post: the user is told
        backend.posts.clear()
        details.findViewById<View>(R.id.instagram_share).performClick()
        until { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(string(R.string.something_went_wrong), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }

    /**
     * Registers a package with only Instagram's name.
     */
    private fun installInstagram() = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = INSTAGRAM })

    /** The newest Material dialog shown. */
    private fun dialog() = ShadowDialog.getShownDialogs().last { it is MaterialDialog } as MaterialDialog

    /**
     * Opens the nickname dialog, enters a name without @, confirms, and waits for the save.
     */
    private fun setNickname(details: PublicContentDetailsActivity) {
        details.findViewById<View>(R.id.instagram_share).performClick()
        val nickname = dialog()
        nickname.inputEditText!!.setText("mario.ig")
        nickname.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
    }
}
