/*
 * Walks a new account through registration: activation code and privacy consent, phone binding,
 * SMS code and new password, ending back at login with the username filled in. type() sets the
 * text of an EditText, and click() taps a view and then idles so backend replies are handled
 * before the next check. newUser() adds an account marked new, with an activation code and no
 * password. The first test uses it end to end, while the rule tests launch each screen on its own
 * with the extras it would have received.
 */
package it.renvetia.abshare

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.activities.registration.ActivationCodeActivity
import it.renvetia.abshare.activities.registration.BindPhoneActivity
import it.renvetia.abshare.activities.registration.NewPasswordActivity
import it.renvetia.abshare.activities.registration.WaitSmsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RegistrationTest : AppTest() {

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun newUser() = backend.addUser("luigi", null, "Luigi", "Verdi", isNew = true, activationCode = "ABC123")

    @Test
    fun registerWithCodePhoneSmsAndPassword() {
        val account = newUser()
        val login = launch(LoginActivity::class.java).get()
        // The username typed on login must carry into the activation screen, because that screen's
        // own username field is left untouched here.
        login.type(R.id.username_tv, "luigi")
        login.click(R.id.goto_signup_btn)
        val code = launch(ActivationCodeActivity::class.java, next(login, ActivationCodeActivity::class.java)).get()
        code.type(R.id.activation_code_et, "ABC123")
        code.findViewById<CheckBox>(R.id.privacy_policy_box).isChecked = true
        code.click(R.id.confirm_btn)
        val phone = launch(BindPhoneActivity::class.java, next(code, BindPhoneActivity::class.java)).get()
        // The welcome text is formatted with the first and last name from the backend account.
        assertEquals(phone.getString(R.string.registration_insert_phone, "Luigi Verdi"), phone.findViewById<TextView>(R.id.welcome_tv).text.toString())
        phone.type(R.id.phone_et, "3331234567")
        phone.click(R.id.confirm_btn)
        // The ten digits typed are sent with the +39 prefix added.
        assertEquals("+393331234567", backend.sentSms.last().phone)
        val sms = launch(WaitSmsActivity::class.java, next(phone, WaitSmsActivity::class.java)).get()
        // The SMS code is taken from what the stub backend recorded as sent.
        sms.type(R.id.sms_code_et, backend.sentSms.last().code)
        sms.click(R.id.confirm_btn)
        val password = launch(NewPasswordActivity::class.java, next(sms, NewPasswordActivity::class.java)).get()
        password.type(R.id.password_et, "password1")
        password.type(R.id.repeat_password_et, "password1")
        password.click(R.id.confirm_btn)
        val done = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(string(R.string.registration_completed), done.titleView.text.toString())
        done.getActionButton(DialogAction.POSITIVE).performClick()
        // Confirming the completion dialog returns to login with the username prefilled; the
        // account then has the chosen password and is no longer new.
        val back = launch(LoginActivity::class.java, next(password, LoginActivity::class.java)).get()
        assertEquals("luigi", back.findViewById<EditText>(R.id.username_tv).text.toString())
        assertEquals("password1", account.password)
        assertFalse(account.isNew)
    }

    @Test
    fun activationCodeRulesErrorsAndLinks() {
        newUser()
        val code = launch(ActivationCodeActivity::class.java).get()
        val confirm = code.findViewById<View>(R.id.confirm_btn)
        // The checks fire in order: empty username first, then a five-character code, then the
        // unchecked privacy box.
        code.click(R.id.confirm_btn)
        assertEquals(string(R.string.error_invalid_username), lastToast())
        code.type(R.id.username_et, "luigi")
        code.type(R.id.activation_code_et, "ABC12")
        code.click(R.id.confirm_btn)
        assertEquals(string(R.string.error_invalid_code), lastToast())
        code.type(R.id.activation_code_et, "ABC124")
        code.click(R.id.confirm_btn)
        assertEquals(string(R.string.must_accept_privacy_policy), lastToast())
        // The confirm button is dimmed to half alpha while the privacy box is unchecked and
        // restored to full when it is checked.
        assertEquals(0.5f, confirm.alpha)
        code.findViewById<CheckBox>(R.id.privacy_policy_box).isChecked = true
        assertEquals(1f, confirm.alpha)
        // With consent given, a well-formed but wrong code is rejected with the signup error.
        code.click(R.id.confirm_btn)
        assertEquals(string(R.string.error_signupWrongCode), lastToast())
        // A code of six spaces is refused with the wrong-parameters message, and none of these
        // attempts started a screen.
        code.type(R.id.activation_code_et, "      ")
        code.click(R.id.confirm_btn)
        assertEquals(string(R.string.error_wrongParameters), lastToast())
        assertNull(shadowOf(code).nextStartedActivity)

        // The privacy label opens the policy URL, and the sign-in link returns to login carrying
        // the typed username.
        code.click(R.id.privacy_policy_label)
        assertEquals(string(R.string.privacy_policy_url), shadowOf(code).nextStartedActivity.dataString)
        code.click(R.id.goto_signin_btn)
        assertEquals("luigi", next(code, LoginActivity::class.java).getStringExtra("username"))
    }

    @Test
    fun phoneSmsAndPasswordRules() {
        // The account's phone and SMS code are preset so the later screens can be tested without
        // the earlier steps.
        newUser().apply { phone = "+3933312345"; smsCode = "4321" }
        val extras = Intent().putExtra("username", "luigi").putExtra("activationCode", "ABC123")
            .putExtra("fullName", "Luigi Verdi").putExtra("phone", "+3933312345")
        // Intent(extras) copies the extras, so each screen gets its own intent.
        val phone = launch(BindPhoneActivity::class.java, Intent(extras)).get()
        // Seven digits leave confirm disabled, and eight enable it.
        phone.type(R.id.phone_et, "3331234")
        assertFalse(phone.findViewById<View>(R.id.confirm_btn).isEnabled)
        phone.type(R.id.phone_et, "33312345")
        assertTrue(phone.findViewById<View>(R.id.confirm_btn).isEnabled)

        val sms = launch(WaitSmsActivity::class.java, Intent(extras)).get()
        // Three SMS digits keep confirm disabled and four enable it, but 1234 does not match the
        // preset code, so an error toast appears and nothing starts.
        sms.type(R.id.sms_code_et, "123")
        assertFalse(sms.findViewById<View>(R.id.confirm_btn).isEnabled)
        sms.type(R.id.sms_code_et, "1234")
        sms.click(R.id.confirm_btn)
        assertEquals(string(R.string.error_wrongParameters), lastToast())
        assertNull(shadowOf(sms).nextStartedActivity)

        // Seven characters are too short even when both fields match, and a mismatch also keeps
        // confirm disabled; only matching nine-character passwords enable it.
        val password = launch(NewPasswordActivity::class.java, Intent(extras).putExtra("smsVerificationCode", "4321")).get()
        val confirm = password.findViewById<View>(R.id.confirm_btn)
        password.type(R.id.password_et, "pass123")
        password.type(R.id.repeat_password_et, "pass123")
        assertFalse(confirm.isEnabled)
        password.type(R.id.password_et, "password1")
        password.type(R.id.repeat_password_et, "password2")
        assertFalse(confirm.isEnabled)
        password.type(R.id.repeat_password_et, "password1")
        assertTrue(confirm.isEnabled)
    }
}
