/*
 * Resets a password with a code, then logs the user in with the new password. The reset button
 * shows a progress dialog and runs checkCredentials, which checks the fields locally before
 * updatePassword calls the server. On success, login authenticates, stores the result in Realm,
 * clears the pending reset username and registers a push token through sendToken before opening
 * the next screen. Every failure path dismisses the shared progress dialog pd, and onPause
 * dismisses it as well. The username comes from Shared and must be set before this screen opens.
 */
package it.renvetia.abshare.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.clearTask
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.objectToRealm
import co.evmevan.eggoid.extension.toast
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Observable
import it.renvetia.abshare.R
import it.renvetia.abshare.activities.registration.NewPasswordActivity
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.models.AuthRequest
import it.renvetia.abshare.network.AuthServices
import it.renvetia.abshare.network.UserServices
import it.renvetia.abshare.util.Shared
import it.renvetia.abshare.views.CustomerProgressDialog
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Lets the user enter a code and a new password, then logs in
 * with the new credentials.
 *
 * @see BaseAppActivity
 */
class PasswordResetActivity : BaseAppActivity() {

    /**
     * The dialog to display while a request is in progress.
     */
    var pd: CustomerProgressDialog? = null

    /**
     * Global shared settings and state.
     */
    private lateinit var shared: Shared

    /**
     * The username associated to the password to change.
     */
    private lateinit var username: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        shared = Shared.get(this)
        // The username is read from Shared, not from the intent, and the !! throws when no reset
        // username is stored.
        username = shared.usernameForPasswordReset!!
        findViewById<AppCompatButton>(R.id.reset_btn).setOnClickListener {
            // The dialog is shown before validation, so every branch of checkCredentials and its
            // callbacks must dismiss pd.
            pd = CustomerProgressDialog.show(this, null, getString(R.string.default_loading))
            checkCredentials()
        }
        findViewById<TextView>(R.id.back_to_login_btn).setOnClickListener {
            // Clears the pending reset username before going back to the login screen through
            // clearTask.
            shared.usernameForPasswordReset = null
            clearTask(LoginActivity::class)
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismisses at once on pause so the dialog does not outlive the visible activity; a
        // request still running may later call dismiss on it again.
        if (pd != null && pd!!.isShowing) {
            pd?.dismissNow()
        }
    }

    /**
     * Verifies credential's presence and validity.
     */
    private fun checkCredentials() {
        val code = findViewById<TextInputEditText>(R.id.code_et).text.toString().trim()
        val password = findViewById<TextInputEditText>(R.id.password_et).text.toString().trim()
        // The blank checks run after trim, so input made only of spaces counts as missing.
        if (code.isBlank() || password.isBlank()) {
            pd?.dismiss()
            R.string.error_missingField.toast(this, isLong = true)
        } else if (password.length < 8) {
            pd?.dismiss()
            R.string.password_too_short.toast(this, isLong = true)
        } else updatePassword(username, code, password)
    }

    /**
     * Calls the API in order to change the password.
     *
     * @param username username used to identify the user that has to change
     *                 password
     * @param secret the code needed to change the password
     * @param password the new password
     */
    private fun updatePassword(username: String, secret: String, password: String) {
        // network ties the request to disposables; success chains straight into login with the
        // same username and password, and pd stays showing until login ends.
        ServiceFactory().with(UserServices::class).updatePassword(username, secret, password).network(
            disposables,
            { login(username, password) },
            { throwable ->
                when {
                    // An authorization error here means the code or username was rejected; it only
                    // shows a toast and is not logged.
                    throwable.isAuthorizationError() -> {
                        R.string.error_invalidCredentials.toast(this, Toast.LENGTH_SHORT, true)
                        pd?.dismiss()
                    }

                    // HTTP and timeout errors are logged under a tag, unlike authorization errors.
                    throwable is HttpException || throwable is SocketTimeoutException -> {
                        R.string.error_server.toast(this, Toast.LENGTH_SHORT, true)
                        pd?.dismiss()
                        throwable.error("updatePassword")
                    }

                    else -> {
                        // Any other error gets a modal dialog instead of a toast.
                        MaterialDialog.Builder(this)
                            .title(R.string.error)
                            .content(R.string.unknown_error_desc)
                            .positiveText(R.string.default_ok)
                            .show()
                        throwable.error("PasswordUpdateError")
                        pd?.dismiss()
                    }
                }
            }
        )
    }

    /**
     * Perform the login remotely.
     *
     * On success, stores user's credentials locally and continue the login process.
     *
     * @param email the username
     * @param password the entered password
     */
    private fun login(email: String, password: String) {
        // objectToRealm saves the auth response into realm and passes it on as it, whose token and
        // isNew drive the rest of the flow.
        ServiceFactory().with(AuthServices::class).auth(AuthRequest(email, password)).objectToRealm(
            realm,
            disposables
        ).then {
            shared.lastUser = email
            // Once auth succeeds the reset is complete, so the pending username is cleared.
            shared.usernameForPasswordReset = null
            sendToken(it.token).network(
                disposables, { notificationToken ->
                    if (notificationToken.isNotBlank()) {
                        Shared.get(this).notificationToken = notificationToken
                    }
                    pd?.dismiss()
                    // isNew is a nullable Boolean; only an explicit true routes to
                    // NewPasswordActivity, while null or false go to MainActivity.
                    if (it.isNew == true) {
                        startActivity(Intent(this, NewPasswordActivity::class.java))
                        finish()
                    } else {
                        // everything went well, go to the main activity
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                }, { _ ->
                    pd?.dismiss()
                    if (it.isNew == true) {
                        startActivity(Intent(this, NewPasswordActivity::class.java))
                        finish()
                    } else {
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                }
            )
        }.onError { throwable ->
            when {
                // Uses the same error mapping as updatePassword, with the log tags auth-1 and
                // auth-2 to tell the two logged cases apart.
                throwable.isAuthorizationError() -> {
                    R.string.error_invalidCredentials.toast(this, Toast.LENGTH_SHORT, true)
                    pd?.dismiss()
                }

                throwable is HttpException || throwable is SocketTimeoutException -> {
                    R.string.error_server.toast(this, Toast.LENGTH_SHORT, true)
                    pd?.dismiss()
                    throwable.error("auth-1")
                }

                else -> {
                    MaterialDialog.Builder(this)
                        .title(R.string.error)
                        .content(R.string.unknown_error_desc)
                        .positiveText(R.string.default_ok)
                        .show()
                    throwable.error("auth-2")
                    pd?.dismiss()
                }
            }
        }
    }

    /**
     * Send the notification token to the server.
     *
     * @param authToken the auth token of the user
     */
    fun sendToken(authToken: String?): Observable<String> {
        // The stored token is compared with the current token from the Firebase instance ID.
        val savedToken = Shared.get(this).notificationToken
        val firebaseToken = FirebaseInstanceId.getInstance().token
        // When a saved token is present, the server is not contacted and an empty string is
        // emitted.
        return if (savedToken != null || savedToken == firebaseToken) {
            Observable.just("")
        } else {
            // defer waits to build the request until something subscribes, so nothing is sent
            // before network subscribes; the response is mapped to the Firebase token so the
            // caller can store it.
            Observable.defer {
                ServiceFactory().with(UserServices::class)
                    .subscribeNotifications(authToken, firebaseToken).map { firebaseToken }
                    ?: Observable.just("")
            }
        }
    }
}
