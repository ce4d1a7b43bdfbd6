/*
 * Covers the settings tab: app version, password change, nickname, avatar and handle editing, the
 * privacy link and logout. settings() logs in and switches the bottom navigation to settings, and
 * shown returns the fragment currently in the container. changePassword() opens the dialog, fills
 * its three fields and returns the positive button without pressing it, so a test can check first
 * whether the button is enabled. The @After hook resets the unreachable flag, because the
 * logout-failure test sets it on the instance returned by getInstance().
 */
package it.renvetia.abshare

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.adapters.AvatarAdapter
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.fragments.FragmentSetAvatar
import it.renvetia.abshare.fragments.FragmentSetInstagramNick
import it.renvetia.abshare.fragments.FragmentSetNick
import it.renvetia.abshare.fragments.FragmentSettings
import it.renvetia.abshare.models.AuthData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {

    @After
    fun reachable() {
        FirebaseInstanceId.getInstance().unreachable = false
    }

    private fun settings(): MainActivity = login().apply {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_settings
        idle()
    }

    /**
     * The non-null assertion makes a test fail here if the container is empty.
     */
    private val MainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    private fun MainActivity.click(id: Int) {
        findViewById<TextView>(id).performClick()
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * repeat defaults to the new password, so most calls pass only two values.
     */
    private fun MainActivity.changePassword(old: String, new: String, repeat: String = new): View {
        click(R.id.change_password_tv)
        val view = dialog().customView!!
        view.findViewById<EditText>(R.id.old_password_et).setText(old)
        view.findViewById<EditText>(R.id.new_password_et).setText(new)
        view.findViewById<EditText>(R.id.repeat_password_et).setText(repeat)
        return dialog().getActionButton(DialogAction.POSITIVE)
    }

    @Test
    fun settingsEditProfileAndLogOut() {
        val me = backend.addUser("mario", "password1", nickname = "mario", avatar = 3, instagramNick = "mario_ig")
        val main = settings()
        // The version label is the settings_appVersion string formatted with the app version.
        assertEquals(main.getString(R.string.settings_appVersion, "0.43.8"), main.findViewById<TextView>(R.id.app_version_tv).text)

        // The positive button is clicked and then idled so the backend update finishes before the
        // password and the toast are checked.
        main.changePassword("password1", "password22").performClick()
        idle()
        assertEquals("password22", me.password)
        assertEquals(string(R.string.data_updated), lastToast())

        main.click(R.id.change_nickname_tv)
        assertEquals("mario", main.findViewById<EditText>(R.id.nickname_et).text.toString())
        // Cancel leaves the nickname unchanged and returns to the settings fragment.
        main.click(R.id.cancel_btn)
        assertTrue(main.shown is FragmentSettings)
        main.click(R.id.change_nickname_tv)
        main.findViewById<EditText>(R.id.nickname_et).setText("Mario Bros")
        main.click(R.id.confirm_btn)
        assertEquals("Mario Bros", me.nickname)
        // The new nickname is saved both on the backend and in the local auth record.
        assertEquals("Mario Bros", Init.realmInstance.getAuthData("mario")!!.nickname)
        assertTrue(main.shown is FragmentSettings)

        main.click(R.id.change_avatar_tv)
        assertTrue(main.shown is FragmentSetAvatar)
        val avatars = main.findViewById<RecyclerView>(R.id.avatar_list)
        // The adapter starts on the account's current avatar, 3; tapping position 0 and confirming
        // saves avatar 0.
        assertEquals(3, (avatars.adapter as AvatarAdapter).selectedId)
        avatars.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        main.click(R.id.confirm_btn)
        assertEquals(0, me.avatar)
        assertTrue(main.shown is FragmentSettings)

        main.click(R.id.change_instagram_nickname_tv)
        assertTrue(main.shown is FragmentSetInstagramNick)
        assertEquals("mario_ig", main.findViewById<EditText>(R.id.nickname_et).text.toString())
        // The first value leaves two letters once spaces and @ are stripped, and the second has 31
        // characters; both leave the handle screen open.
        for (nick in listOf(" @ab ", "a".repeat(31))) {
            main.findViewById<EditText>(R.id.nickname_et).setText(nick)
            main.click(R.id.confirm_btn)
            assertTrue(main.shown is FragmentSetInstagramNick)
        }
        // The surrounding spaces and the @ are removed before saving, so both the backend and the
        // local record hold the bare handle.
        main.findViewById<EditText>(R.id.nickname_et).setText(" @mario.rossi ")
        main.click(R.id.confirm_btn)
        assertEquals("mario.rossi", me.instagramNick)
        assertEquals("mario.rossi", Init.realmInstance.getAuthData("mario")!!.instagramHandle)
        assertTrue(main.shown is FragmentSettings)

        // The privacy label starts an ACTION_VIEW intent on the policy URL.
        main.click(R.id.privacy_policy_label)
        val policy = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals(string(R.string.privacy_policy_url), policy.dataString)

        // Confirming logout goes through Splashscreen to login, clears the last user and removes
        // every AuthData row.
        main.click(R.id.logout_tv)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        val splash = launch(Splashscreen::class.java, next(main, Splashscreen::class.java)).get()
        next(splash, LoginActivity::class.java)
        assertNull(shared.lastUser)
        assertEquals(0, Init.realmInstance.where(AuthData::class.java).findAll().size)
    }

    @Test
    fun passwordRulesAndLogoutFailure() {
        val me = user()
        val main = settings()
        // Five characters keep the positive button disabled, so the dialog is dismissed by hand.
        val ok = main.changePassword("password1", "short", "short")
        assertFalse(ok.isEnabled)
        dialog().dismiss()
        // The toast is checked without idling, so a mismatch between the two new passwords is
        // reported at once.
        main.changePassword("password1", "password22", "password23").performClick()
        assertEquals(string(R.string.error_passwordsAreDifferent), lastToast())
        // A wrong old password is refused after idling, and the stored password stays unchanged.
        main.changePassword("wrongpass", "password22").performClick()
        idle()
        assertEquals(string(R.string.error_wrongParameters), lastToast())
        assertEquals("password1", me.password)

        // The instance id can't be deleted: nothing is wiped and the app stays
        FirebaseInstanceId.getInstance().unreachable = true
        main.click(R.id.logout_tv)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("mario", shared.lastUser)
        assertNotNull(Init.realmInstance.getAuthData("mario"))
    }
}
