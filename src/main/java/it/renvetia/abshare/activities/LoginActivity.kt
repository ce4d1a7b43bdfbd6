/*
 * Signs the user in and handles the forgot-password and sign-up links. login() checks the fields
 * and lowercases the username, then the auth call passes through objectToRealm. saveMyStats then
 * stores the user's UserAnalytics, and sendToken registers the Firebase token before MainActivity
 * opens. The forgot-password dialog calls sendSms, which requests a reset and then opens
 * PasswordResetActivity. Both flows share the pd progress dialog: each request replaces it,
 * failure paths dismiss it, and onPause closes it.
 */
package it.renvetia.abshare.activities

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.objectToRealm
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.safeExec
import co.evmevan.eggoid.extension.toast
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Observable
import it.renvetia.abshare.R
import it.renvetia.abshare.activities.registration.ActivationCodeActivity
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.models.AuthRequest
import it.renvetia.abshare.models.UserAnalytics
import it.renvetia.abshare.network.AuthServices
import it.renvetia.abshare.network.PasswordResetRequest
import it.renvetia.abshare.network.UserServices
import it.renvetia.abshare.util.Shared
import it.renvetia.abshare.views.CustomerProgressDialog
import retrofit2.HttpException
import java.net.SocketTimeoutException

class LoginActivity : BaseAppActivity() {

    /**
     * Replaced whenever sendSms or attemptConnection starts a request, so it always refers to the
     * latest dialog.
     */
    private var pd: CustomerProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // A username passed by another screen is prefilled, and focus moves to the password so the
        // user only types that.
        if (intent.hasExtra("username")) {
            val username = intent.getStringExtra("username")
            findViewById<TextInputEditText>(R.id.username_tv).setText(username)
            findViewById<TextInputEditText>(R.id.psw_et).requestFocus()
        }

        findViewById<AppCompatButton>(R.id.login_btn).setOnClickListener { login() }
        
        // A null keyEvent (soft keyboard) or ACTION_UP triggers login, so a hardware Enter fires
        // once rather than on both down and up, while true still consumes the down event.
        findViewById<TextInputEditText>(R.id.psw_et).setOnEditorActionListener { _, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_UNSPECIFIED || id == EditorInfo.IME_ACTION_DONE) {
                if (keyEvent == null || keyEvent.action == KeyEvent.ACTION_UP)
                    login()
                true
            } else false
        }

        findViewById<TextView>(R.id.forgot_password_tv).setOnClickListener {
            // The typed text is passed as is; sendSms rejects blank input.
            MaterialDialog.Builder(this)
                    .title(R.string.forgotPassword_title)
                    .content(R.string.forgotPassword_message)
                    .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    .input(R.string.prompt_username, 0) { _, input ->
                        sendSms(input.toString())
                    }
                    .show()
        }

        findViewById<TextView>(R.id.goto_signup_btn).setOnClickListener {
            val i = Intent(this, ActivationCodeActivity::class.java)
            val username = findViewById<TextInputEditText>(R.id.username_tv).text.toString()
            // The typed username is carried to sign-up only when non-blank, and finish() removes
            // login from the back stack.
            if (!username.isBlank()) {
                i.putExtra("username", username)
            }
            startActivity(i)
            finish() // closing current activity
        }
    }

    /**
     * On success the username is stored in Shared before PasswordResetActivity opens, so that
     * screen can read which account is being reset.
     */
    fun sendSms(username: String) {
        if (username.isBlank()) {
            toast(R.string.error_invalidUsername, this, Toast.LENGTH_SHORT, true)
            return
        }

        pd = CustomerProgressDialog.show(this, null,
                getString(R.string.default_loading))

        ServiceFactory().with(UserServices::class)
                .passwordReset(PasswordResetRequest(username))
                .network(disposables, {
                    if (pd != null) pd!!.dismiss()
                    Shared.get(this).usernameForPasswordReset = username
                    startActivity(Intent(this, PasswordResetActivity::class.java))
                    finish()
                }) {
                    // unknown user
                    if (it is HttpException && (it.code() == 401 || it.code() == 404)) {
                        // Both 401 and 404 are reported as an unknown username, and the early
                        // return skips the generic handling below.
                        toast(R.string.error_invalidUsername, this, Toast.LENGTH_SHORT, true)
                        if (pd != null) pd!!.dismiss()
                        return@network
                    }
                    // Errors that are neither HTTP nor timeout get a dialog, while other HTTP
                    // codes and timeouts get a server-error toast.
                    if (it !is HttpException && it !is SocketTimeoutException) {
                        MaterialDialog.Builder(this)
                                .title(R.string.error)
                                .content(R.string.unknown_error_desc)
                                .positiveText(R.string.default_ok)
                                .show()

                        it.error("RealmException")
                        if (pd != null) pd!!.dismiss()
                    } else {
                        toast(R.string.error_server, this, Toast.LENGTH_SHORT, true)
                        if (pd != null) pd!!.dismiss()
                        it.error("passwordReset")
                    }
                }
    }

    private fun login() {
        val username = findViewById<TextInputEditText>(R.id.username_tv).text.toString()
        val password = findViewById<TextInputEditText>(R.id.psw_et).text.toString()

        // The trim only guards against blank fields: the password is sent untrimmed and the
        // username is only lowercased, so " Bob " is sent as " bob ".
        if (username.trim().isEmpty() || password.trim().isEmpty()) {
            toast(R.string.error_missingField, this, Toast.LENGTH_SHORT, true)
            return
        }

        attemptConnection(username.toLowerCase(), password)
    }

    private fun attemptConnection(username: String, pass: String) {
        pd = CustomerProgressDialog.show(this, null,
                getString(R.string.default_loading))

        // The auth response passes through objectToRealm with this activity's realm and
        // disposables before the success branch runs.
        ServiceFactory().with(AuthServices::class)
                .auth(AuthRequest(username, pass))
                .objectToRealm(realm, disposables)
                .then {
                    val token = it.token
                    // Steps run in order: save stats, record lastUser, then send the token. Both
                    // outcomes of the token call open MainActivity, so a notification failure
                    // never blocks login.
                    saveMyStats(it, {
                        Shared.get(this@LoginActivity).lastUser = username
                        sendToken(token).network(disposables, {
                            // sendToken emits "" when no subscription is needed, and blank values
                            // leave the stored token untouched.
                            if (!it.isNullOrBlank())
                                Shared.get(this).notificationToken = it
                            it.error("FIREBASE_TOKEN")
                            gotoMainActivity()
                        }) { // error sending token
                            if (pd != null) pd!!.dismiss()
                            gotoMainActivity()
                        }
                    }, { error ->
                        error.error("auth-4")
                        // If saving stats fails, only the dialog closes and the user stays on this
                        // screen.
                        if (pd != null) pd!!.dismiss()
                    })
                }
                .onError {
                    // error on login
                    if (!it.isAuthorizationError() && !(it is HttpException && it.code() == 404)) {
                        // Authorization errors and 404 fall through to the invalid-credentials
                        // toast below. The rest split into a dialog for non-HTTP, non-timeout
                        // errors and a toast for the others.
                        if (it !is HttpException && it !is SocketTimeoutException) {
                            MaterialDialog.Builder(this@LoginActivity)
                                    .title(R.string.error)
                                    .content(R.string.unknown_error_desc)
                                    .positiveText(R.string.default_ok)
                                    .show()

                            it.error("RealmException")
                            if (pd != null) pd!!.dismiss()
                            return@onError
                        }
                        toast(R.string.error_server, this@LoginActivity, Toast.LENGTH_SHORT, true)
                        if (pd != null) pd!!.dismiss()
                        it.error("auth-3")
                        return@onError
                    }

                    // Reached only for authorization errors or a 404 response.
                    toast(R.string.error_invalidCredentials, this@LoginActivity, Toast.LENGTH_SHORT, true)
                    if (pd != null) pd!!.dismiss()
                }
    }

    /**
     * Inside safeExec, a stored UserAnalytics with the same userId is updated in place; otherwise
     * a new one is built and copied in. onSuccess or onError is invoked once the block finishes.
     */
    fun saveMyStats(authData: AuthData, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        realm.safeExec { asyncRealm ->
            var saveUser: UserAnalytics? = asyncRealm.where(UserAnalytics::class.java)?.equalTo("userId", authData.userId)?.findFirst()
            // an already stored user is only updated
            if (saveUser != null) {
                saveUser.nickname = authData.nickname
                saveUser.avatar = authData.avatar
                saveUser.ranking = authData.ranking
                saveUser.instagram_nick = authData.instagramHandle
                return@safeExec
            }
            saveUser = UserAnalytics()

            // A missing userId is stored as -1.
            saveUser.userId = authData.userId?.toInt() ?: -1
            saveUser.nickname = authData.nickname
            saveUser.avatar = authData.avatar
            saveUser.ranking = authData.ranking
            saveUser.instagram_nick = authData.instagramHandle

            asyncRealm.copyToRealm(saveUser)
        }.then {
            onSuccess.invoke()
        }.onError {
            onError.invoke(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes the dialog when the activity leaves the foreground, since the callbacks may
        // otherwise dismiss it later or never.
        if (pd != null && pd!!.isShowing) {
            pd!!.dismissNow()
        }
    }

    private fun gotoMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * The subscription runs only when no token is stored and the new one differs. With stored null
     * and new "abc" it subscribes and emits "abc"; with both null it emits "". Once any token is
     * stored, it never resubscribes.
     */
    private fun sendToken(authToken: String?): Observable<String> {
        val oldToken = Shared.get(this).notificationToken
        val newToken = FirebaseInstanceId.getInstance().token

        // subscribes for notifications only when no token is stored yet
        return if (oldToken == null && oldToken != newToken)
            // defer builds the request only on subscription, and map replaces the response with
            // newToken so the caller can store it.
            Observable.defer<String> {
                ServiceFactory().with(UserServices::class)
                        .subscribeNotifications(authToken, newToken)
                        .map { newToken } ?: Observable.just("")
            } else Observable.just("")
    }
}
