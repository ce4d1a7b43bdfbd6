/*
 * Covers the forgot-password flow, from the login dialog through the reset screen, and checks what
 * the shared preferences hold along the way. forgot() fills and confirms the dialog, while
 * submit() fills the code and new password and taps reset; both idle afterwards so backend replies
 * arrive before the assertions. A pending reset is kept in shared.usernameForPasswordReset and
 * cleared when the user finishes the reset or goes back to login.
 */
package it.renvetia.abshare

import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.activities.PasswordResetActivity
import it.renvetia.abshare.activities.registration.NewPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PasswordResetTest : AppTest() {

    /**
     * Opens the forgot-password dialog, expected to be the newest dialog shown, types the username
     * and confirms it.
     */
    private fun LoginActivity.forgot(username: String) {
        findViewById<TextView>(R.id.forgot_password_tv).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.inputEditText!!.setText(username)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
    }

    /**
     * Returns the activity so that the call can be passed straight to next().
     */
    private fun PasswordResetActivity.submit(code: String, password: String) = apply {
        findViewById<EditText>(R.id.code_et).setText(code)
        findViewById<EditText>(R.id.password_et).setText(password)
        findViewById<TextView>(R.id.reset_btn).performClick()
        idle()
    }

    @Test
    fun forgotPasswordResetsAndLogsIn() {
        val account = user()
        val login = launch(LoginActivity::class.java).get()
        login.forgot("mario")
        val reset = launch(PasswordResetActivity::class.java, next(login, PasswordResetActivity::class.java)).get()
        // The username is stored for the reset before any code has been entered.
        assertEquals("mario", shared.usernameForPasswordReset)
        // The code is read from the last SMS the stub backend recorded; a correct reset logs the
        // user in and opens Main.
        next(reset.submit(backend.sentSms.last().code, "newpassword"), MainActivity::class.java)
        assertEquals("newpassword", account.password)
        assertEquals("mario", shared.lastUser)
        assertNull(shared.usernameForPasswordReset)
    }

    @Test
    fun forgotPasswordRejectsBlankAndUnknownUsername() {
        user()
        val login = launch(LoginActivity::class.java).get()
        // A blank username and an unknown one each raise one toast, two in total, the last saying
        // the username is invalid; neither starts an activity nor sends an SMS.
        login.forgot(" ")
        login.forgot("luigi")
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(string(R.string.error_invalidUsername), lastToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(backend.sentSms.isEmpty())
    }

    @Test
    fun resetRulesThenNewAccountGoesToNewPassword() {
        // The account is marked new, so a successful reset is expected to continue to the
        // new-password screen instead of Main.
        val account = backend.addUser("mario", "password1", isNew = true).apply { resetCode = "123456" }
        shared.usernameForPasswordReset = "mario"
        val reset = launch(PasswordResetActivity::class.java).get()
        // The checks run in this order: blank code, then password length ("short" has five
        // characters), then whether the code matches; none of these failures changes the stored
        // password.
        reset.submit(" ", "newpassword")
        assertEquals(string(R.string.error_missingField), lastToast())
        reset.submit("123456", "short")
        assertEquals(string(R.string.password_too_short), lastToast())
        reset.submit("654321", "newpassword")
        assertEquals(string(R.string.error_invalidCredentials), lastToast())
        assertEquals("password1", account.password)
        next(reset.submit("123456", "newpassword"), NewPasswordActivity::class.java)
    }

    @Test
    fun backToLoginForgetsTheReset() {
        shared.usernameForPasswordReset = "mario"
        val reset = launch(PasswordResetActivity::class.java).get()
        // Going back to login also clears the pending reset.
        reset.findViewById<TextView>(R.id.back_to_login_btn).performClick()
        next(reset, LoginActivity::class.java)
        assertNull(shared.usernameForPasswordReset)
    }
}
