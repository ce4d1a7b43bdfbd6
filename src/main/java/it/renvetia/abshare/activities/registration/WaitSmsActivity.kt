/*
 * Collects the SMS verification code during registration and checks it with the registration
 * service, together with the registration data passed in by the previous screen. The length of the
 * typed code decides whether the confirm button is enabled. Pressing the button shows a progress
 * dialog and sends a check request. On success, the same data plus the code are passed on to the
 * new-password screen and this screen closes. On failure, the error type decides between a toast,
 * a dialog or the logout flow. The request callbacks and onPause share the progress dialog
 * reference.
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

import io.reactivex.rxkotlin.addTo

import it.renvetia.abshare.R
import it.renvetia.abshare.activities.BaseAppActivity
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.network.CheckSmsCodeRequest
import it.renvetia.abshare.network.RegistrationServices
import it.renvetia.abshare.views.CustomerProgressDialog

import kotlinx.android.synthetic.main.activity_wait_sms.*

import retrofit2.HttpException

import java.net.SocketTimeoutException

class WaitSmsActivity : BaseAppActivity() {
    /**
     * Holds the dialog opened by the latest request so the callbacks and onPause can dismiss it;
     * it stays null until the first request.
     */
    var pd: CustomerProgressDialog? = null
    private lateinit var username: String
    private lateinit var activationCode: String
    private lateinit var phone: String
    private lateinit var fullName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wait_sms)

        // Each extra is expected in the starting intent; the confirm click and the success
        // callback read these fields later.
        username = intent.getStringExtra("username")
        activationCode = intent.getStringExtra("activationCode")
        phone = intent.getStringExtra("phone")
        fullName = intent.getStringExtra("fullName")

        welcome_tv.text = getString(R.string.registration_insert_sms)
        // The request is built at click time, so it carries whatever the code field holds at that
        // moment.
        confirm_btn.setOnClickListener {
            requestSmsCode(
                CheckSmsCodeRequest(
                    username = username,
                    activation_key = activationCode,
                    phone = phone,
                    sms_verification_code = sms_code_et.text.toString()
                )
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // The text-change stream emits the current text on subscription, so the button state is
        // set as soon as the screen starts.
        RxTextView.textChanges(sms_code_et)
                .map { it.length > 3 }
                .subscribe { isValid ->
                    if (isValid) {
                        // A code is accepted once it has more than three characters: "123" keeps
                        // the button disabled, "1234" enables it.
                        confirm_btn.isEnabled = true
                        confirm_btn.alpha = 1f
                    } else {
                        confirm_btn.isEnabled = false
                        confirm_btn.alpha = .5f
                    }
                }.addTo(disposables)
    }

    override fun onPause() {
        super.onPause()

        // Dismisses the dialog only if it is still showing, so leaving the screen mid-request does
        // not leave it on screen.
        if (pd != null && pd!!.isShowing)
            pd?.dismissNow()
    }


    private fun requestSmsCode(requestData: CheckSmsCodeRequest) {

        // Each call replaces pd with a new dialog.
        pd = CustomerProgressDialog.show(this, null, getString(R.string.default_loading))

        ServiceFactory().with(RegistrationServices::class).checkUserSmsVerificationCode(
                "YOUR_API_KEY",
                requestData
        ).network(disposables,
                {
                    // fullName is not part of the request, so it is taken from the field instead.
                    pd?.dismiss()
                    startActivity(Intent(this, NewPasswordActivity::class.java)
                            .putExtra("username", requestData.username)
                            .putExtra("activationCode", requestData.activation_key)
                            .putExtra("phone", requestData.phone)
                            .putExtra("smsVerificationCode", requestData.sms_verification_code)
                            .putExtra("fullName", fullName))
                    // Finishing removes this screen, so going back does not return to the code
                    // entry.
                    finish()
                },
                {
                    // A 400 response is shown as wrong parameters, and nothing else.
                    if (it is HttpException && it.code() == 400) {
                        R.string.error_wrongParameters.toast(this, Toast.LENGTH_SHORT, true)
                        pd?.dismiss()
                    }

                    else if (it.isAuthorizationError())
                        // Authorization failures go to the logout flow, and the dialog is
                        // dismissed whichever way its prompt is answered.
                        realm?.logout(
                                this,
                                disposables,
                                onPositive = { pd?.dismiss() },
                                onNegative = { pd?.dismiss() }
                        )
                    else if (it !is HttpException && it !is SocketTimeoutException) {
                        // Errors that are neither HTTP nor socket timeouts are treated as
                        // unexpected: they are logged under this tag and shown in a dialog.
                        it.error("RealmException")
                        pd?.dismiss()

                        MaterialDialog.Builder(this@WaitSmsActivity)
                                .title(R.string.error)
                                .content(R.string.unknown_error_desc)
                                .positiveText(R.string.default_ok)
                                .show()
                    } else {
                        // Timeouts and HTTP errors other than 400 or authorization failures get a
                        // short server-error toast.
                        R.string.error_server.toast(this, Toast.LENGTH_SHORT, true)
                        pd?.dismiss()
                        it.error("NetworkError")
                    }
                }
        )

    }

}
