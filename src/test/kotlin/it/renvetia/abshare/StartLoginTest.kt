/*
 * Covers app start and login. This includes splash routing for a fresh start, a valid session, an
 * expired token and a pending password reset, plus login errors and the quit confirmation.
 * session() writes an AuthData row with the given access token and marks that user as the last
 * one, which with a valid token is enough for splash to open Main. achievements() counts the
 * stored Achievement rows. ForceUpdateTest overrides beforeApp() to raise the published version
 * before the app starts, so the check runs on the first screen.
 */
package it.renvetia.abshare

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.iid.FirebaseInstanceId
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.activities.PasswordResetActivity
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.models.UserAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartLoginTest : AppTest() {

    @Test
    fun launchLoginAndReachMain() {
        user()
        val splash = launch(Splashscreen::class.java).get()
        val login = launch(LoginActivity::class.java, next(splash, LoginActivity::class.java)).get()
        // The username is typed with a capital letter, yet lastUser and the auth record are stored
        // in lowercase.
        login.findViewById<EditText>(R.id.username_tv).setText("Mario")
        login.findViewById<EditText>(R.id.psw_et).setText("password1")
        login.findViewById<Button>(R.id.login_btn).performClick()
        next(login, MainActivity::class.java)
        assertEquals("mario", shared.lastUser)
        assertNotNull(Init.realmInstance.getAuthData("mario")?.token)
        assertEquals("mario", Init.realmInstance.where(UserAnalytics::class.java).findFirst()?.nickname)
        // The notification token registered under user id 1 must match both the instance token and
        // the stored preference.
        assertEquals(FirebaseInstanceId.getInstance().token, backend.notificationTokens[1])
        assertEquals(backend.notificationTokens[1], shared.notificationToken)
    }

    private fun session(token: String) {
        Init.realmInstance.executeTransaction { it.copyToRealmOrUpdate(AuthData().apply { username = "mario"; accessToken = token }) }
        shared.lastUser = "mario"
    }

    private fun achievements() = Init.realmInstance.where(Achievement::class.java).findAll().size

    @Test
    fun validSessionOpensMainAndAchievementsAreClearedOnce() {
        // The session uses a backend-issued token for the new user, so splash treats it as valid.
        session(backend.newToken(user()))
        Init.realmInstance.executeTransaction { it.copyToRealm(Achievement(1)) }
        next(launch(Splashscreen::class.java).get(), MainActivity::class.java)
        assertEquals(0, achievements())
        // The first start clears achievements and records 438 as cleared; a second start with the
        // same value keeps the newly added achievement, so the count is 1.
        assertEquals(438, shared.lastClearedVersion)
        Init.realmInstance.executeTransaction { it.copyToRealm(Achievement(2)) }
        next(launch(Splashscreen::class.java).get(), MainActivity::class.java)
        assertEquals(1, achievements())
    }

    @Test
    fun expiredTokenLogsOutToLogin() {
        // An expired token makes splash log out and start itself again; the relaunched splash then
        // goes to login.
        session(backend.newToken(user()).also(backend::expireToken))
        val restart = next(launch(Splashscreen::class.java).get(), Splashscreen::class.java)
        assertNull(shared.lastUser)
        assertNull(Init.realmInstance.getAuthData("mario"))
        next(launch(Splashscreen::class.java, restart).get(), LoginActivity::class.java)
    }

    @Test
    fun pendingResetOpensPasswordReset() {
        // A pending reset username alone, with no session, sends splash to the reset screen.
        shared.usernameForPasswordReset = "mario"
        next(launch(Splashscreen::class.java).get(), PasswordResetActivity::class.java)
    }

    @Test
    fun loginErrorsAndBackAsksBeforeQuitting() {
        user()
        val login = launch(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.username_tv).setText("mario")
        // With the password blank, the missing-field toast appears without idling; the
        // wrong-password case needs idle for the backend reply.
        login.findViewById<Button>(R.id.login_btn).performClick()
        assertEquals(string(R.string.error_missingField), lastToast())
        login.findViewById<EditText>(R.id.psw_et).setText("password2")
        login.findViewById<Button>(R.id.login_btn).performClick()
        idle()
        assertEquals(string(R.string.error_invalidCredentials), lastToast())
        assertNull(shadowOf(login).nextStartedActivity)

        // Back shows a confirmation dialog instead of finishing; the activity finishes only after
        // the positive button is pressed.
        login.onBackPressed()
        val quit = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(login.isFinishing)
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(login.isFinishing)
    }
}

class ForceUpdateTest : AppTest() {
    override fun beforeApp() {
        // Set before the app starts, so the version check on the first screen sees a newer
        // published version.
        backend.publishedVersion = "439"
    }

    @Test
    fun newerPublishedVersionForcesUpdate() {
        val login = launch(LoginActivity::class.java).get()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        // The update alert cannot be cancelled, and its positive button opens the store page for
        // the app's package.
        assertFalse(shadowOf(alert).isCancelable)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=it.renvetia.abshare", shadowOf(login).nextStartedActivity.dataString)
    }
}
