/*
 * Final registration step: it reads the account details from the launching intent, lets the user
 * choose a password, and sends everything as an SMS activation request. The confirm button stays
 * disabled until both password fields are longer than seven characters and hold the same text.
 * That check is subscribed in onStart and added to the shared disposables. Pressing confirm shows
 * a progress dialog and sends the request. Success leads to a completion dialog and then the login
 * screen; on failure the exception type picks the message, and each branch dismisses the progress
 * dialog, either directly or through the logout callbacks.
 */
package it.renvetia.abshare.activities.registration

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.toast

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

import it.renvetia.abshare.R
import it.renvetia.abshare.activities.BaseAppActivity
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.network.ActivateUserRequest
import it.renvetia.abshare.network.RegistrationServices
import it.renvetia.abshare.views.CustomerProgressDialog

import kotlinx.android.synthetic.main.activity_new_password.*

import java.net.HttpURLConnection
import java.net.SocketTimeoutException

import retrofit2.HttpException

class NewPasswordActivity : BaseAppActivity() {
    private lateinit var username: String
    private lateinit var activationCode: String
    private lateinit var phone: String
    private lateinit var smsVerificationCode: String
    private lateinit var fullName: String
    /**
     * Kept so that onPause and the request callbacks can dismiss the dialog shown by
     * validateActivationCode; it is null until confirm is first pressed.
     */
    private var pd:CustomerProgressDialog? = null

    // A password is valid when it is longer than 7 characters
    private val passwordObs: Observable<Boolean> by lazy {
        RxTextView.textChanges(password_et).map { text -> text.length > 7 }
    }

    /**
     * Same length rule as passwordObs, applied to the repeat field; whether the two fields match
     * is checked separately in onStart.
     */
    private val repeatPwObs: Observable<Boolean> by lazy {
        RxTextView.textChanges(repeat_password_et).map { text -> text.length > 7 }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_password)

        // The launching intent must carry all five extras, because each is stored in a non-null
        // lateinit property.
        username = intent.getStringExtra("username")
        activationCode= intent.getStringExtra("activationCode")
        phone= intent.getStringExtra("phone")
        smsVerificationCode = intent.getStringExtra("smsVerificationCode")
        fullName =  intent.getStringExtra("fullName")
        welcome_tv.text = getString(R.string.registration_insert_password, fullName)

        confirm_btn.setOnClickListener {
            // The password is read when the button is clicked, and the button is enabled only
            // while it matches the repeat field.
            val request = ActivateUserRequest(username, activationCode, phone, smsVerificationCode, password_et.text.toString())
            validateActivationCode(request)
        }
    }

    override fun onStart() {
        super.onStart()
        // combineLatest waits for both fields to emit, and textChanges emits the current text on
        // subscribe, so the button state is set at once. Example: "password1" in both fields
        // passes (9 > 7, equal) and enables the button, while "pass1234" against "pass1235" passes
        // the length test but fails the equality test.
        Observables.combineLatest(passwordObs, repeatPwObs, { t1, t2 -> t1 && t2 }).subscribe { isValid ->
            if (isValid && password_et.text.toString() == repeat_password_et.text.toString()) {
                confirm_btn.isEnabled = true
                confirm_btn.alpha = 1f
            } else {
                confirm_btn.isEnabled = false
                confirm_btn.alpha = 0.5f
            }
        }.addTo(disposables)
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the progress dialog at once if it is still showing, so it does not stay up
        // after the activity pauses.
        if (pd != null && pd!!.isShowing) {
            pd?.dismissNow()
        }
    }

    private fun validateActivationCode(validateActivationCodeRequest: ActivateUserRequest) {
        pd = CustomerProgressDialog.show(this, null, getString(R.string.default_loading))
        ServiceFactory().with(RegistrationServices::class).activateUserBySms("YOUR_API_KEY", validateActivationCodeRequest)
                .network(disposables, {
                    pd?.dismiss()
                    gotoLogin(validateActivationCodeRequest.username)
                }, { exception ->
                    val httpEx = exception is HttpException

                    // HTTP 400 is checked before the general HttpException branch, so wrong
                    // parameters get their own message.
                    if (httpEx && (exception as HttpException).code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        toast(R.string.error_wrongParameters, this, Toast.LENGTH_SHORT, true)
                        pd?.dismiss()
                    }

                    else if (exception.isAuthorizationError()) {
                        realm?.logout(this, disposables, { pd?.dismiss() }, { pd?.dismiss() })
                    } else if (httpEx || exception is SocketTimeoutException) {
                        toast(R.string.error_server, this, Toast.LENGTH_SHORT, true)
                        pd?.dismiss()
                        exception.error()
                    } else {
                        // All remaining exceptions are logged under this tag and reported in a
                        // modal dialog.
                        exception.error("RealmException")
                        pd?.dismiss()
                        MaterialDialog.Builder(this).title(R.string.error).content(R.string.unknown_error_desc).positiveText(R.string.default_ok).show()
                    }
                })
    }

    private fun gotoLogin(username:String) {
        // The dialog cannot be cancelled, so OK is the only way out; it opens LoginActivity with
        // the username as an extra and finishes this activity, so Back does not return here.
        MaterialDialog.Builder(this)
                .title(R.string.registration_completed)
                .content(R.string.registration_completed_desc)
                .cancelable(false)
                .positiveText(R.string.default_ok)
                .onPositive { _, _ ->
                    val intent = Intent(this, LoginActivity::class.java).putExtra("username", username)
                    startActivity(intent)
                    finish()
                }
                .show()
    }
}
