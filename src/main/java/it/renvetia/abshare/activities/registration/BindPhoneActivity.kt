/*
 * Collects a phone number during registration, asks the server to send an SMS verification code to
 * it, and moves on to WaitSmsActivity. onCreate reads the username, activation code and full name
 * from the launching intent, greets the user by name, and links the country code picker to the
 * phone field. onStart keeps the confirm button disabled until the typed number is long enough. A
 * click sends the request through network with the shared disposables, and errors are sorted by
 * kind into a toast, a logout or a dialog.
 */
package it.renvetia.abshare.activities.registration

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.toast

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding2.widget.RxTextView
import com.rilixtech.CountryCodePicker

import io.reactivex.rxkotlin.addTo

import it.renvetia.abshare.R
import it.renvetia.abshare.activities.BaseAppActivity
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.network.RegistrationServices
import it.renvetia.abshare.network.RequestSmsRequest
import it.renvetia.abshare.views.CustomerProgressDialog

import java.net.SocketTimeoutException

import retrofit2.HttpException

class BindPhoneActivity : BaseAppActivity() {
    /**
     * Shared by requestSmsCode, its callbacks and onPause, so whichever runs first can dismiss the
     * same dialog.
     */
    var pd: CustomerProgressDialog? = null
    private lateinit var fullName: String
    private lateinit var username: String
    private lateinit var activationCode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        username = intent.getStringExtra("username")
        activationCode = intent.getStringExtra("activationCode")
        fullName = intent.getStringExtra("fullName")

        val welcomeTextView = findViewById<TextView>(R.id.welcome_tv)
        welcomeTextView.text = getString(R.string.registration_insert_phone, fullName)

        val confirmButton = findViewById<AppCompatButton>(R.id.confirm_btn)

        confirmButton.setOnClickListener {
            val ccp = findViewById<CountryCodePicker>(R.id.country_code_picker)
            val fullPhone = ccp.fullNumberWithPlus
            // The request carries the two values from the intent plus the picker's country prefix
            // joined with the typed digits.
            requestSmsCode(RequestSmsRequest(username, activationCode, fullPhone))
        }

        val ccp = findViewById<CountryCodePicker>(R.id.country_code_picker)
        // Registering the field lets the picker read its text, so fullNumberWithPlus at click time
        // includes what the user typed.
        ccp.registerPhoneNumberTextView(findViewById<AppCompatEditText>(R.id.phone_et))

    }

    override fun onStart() {
        super.onStart()
        val phoneNumberTextView = findViewById<AppCompatEditText>(R.id.phone_et)
        // textChanges emits the current text at once, so the button state is set from the start.
        // For example, 8 characters enable the button and 7 keep it disabled at half opacity. The
        // subscription is added to disposables, the same container the network call uses.
        RxTextView.textChanges(phoneNumberTextView)
            .map { it.length > 7 }
            .subscribe {
                if (it) {
                    val confirmButton = findViewById<AppCompatButton>(R.id.confirm_btn)
                    confirmButton.isEnabled = true
                    confirmButton.alpha = 1f
                } else {
                    val confirmButton = findViewById<AppCompatButton>(R.id.confirm_btn)
                    confirmButton.isEnabled = false
                    confirmButton.alpha = .5f
                }
            }.addTo(disposables)
    }

    override fun onPause() {
        super.onPause()
        // The == true check also covers a null pd, when no request has been sent yet.
        if (pd?.isShowing == true) pd?.dismissNow()
    }

    private fun requestSmsCode(requestSmsRequest: RequestSmsRequest) {
        // Assigned before the call starts, so both callbacks and onPause have a dialog to dismiss.
        pd = CustomerProgressDialog.show(this, null, getString(R.string.default_loading))
        val registrationServices = ServiceFactory().with(RegistrationServices::class)
        // On success, the username, the request's activation_key (passed as "activationCode"), the
        // phone and the full name go to WaitSmsActivity, and finish removes this screen.
        network(
            registrationServices.sendSmsVerificationCode(
                "YOUR_API_KEY",
                requestSmsRequest
            ),
            disposables, onSuccess = {
            pd?.dismiss()

            startActivity(
                Intent(this, WaitSmsActivity::class.java)
                    .putExtra("username", requestSmsRequest.username)
                    .putExtra("activationCode", requestSmsRequest.activation_key)
                    .putExtra("phone", requestSmsRequest.phone)
                    .putExtra("fullName", fullName)
            )
            finish()
        }, onError = {
            if (it is HttpException && it.code() == 400) {
                // A 400 gets this toast alone; the when below handles the other errors.
                toast(R.string.error_wrongParameters, this, Toast.LENGTH_SHORT, true)
                pd?.dismiss()
            } else when {
                // The dialog is closed from whichever logout choice the user makes, and only when
                // realm is present.
                it.isAuthorizationError() -> {
                    realm?.let { realmDB ->
                        realmDB.logout(this, disposables, onPositive = { pd?.dismiss() }, onNegative = { pd?.dismiss() })
                    }
                }
                // This branch takes failures that are neither HTTP responses nor timeouts. They
                // are logged with the "RealmException" tag and shown in a generic error dialog
                // instead of a toast.
                it !is HttpException && it !is SocketTimeoutException -> {
                    error(it, "RealmException")
                    pd?.dismiss()
                    MaterialDialog.Builder(this)
                        .title(R.string.error)
                        .content(R.string.unknown_error_desc)
                        .positiveText(R.string.default_ok)
                        .show()
                }
                else -> {
                    // This branch takes socket timeouts and HTTP errors other than 400 that are
                    // not authorization errors.
                    toast(R.string.error_server, this, Toast.LENGTH_SHORT, true)
                    pd?.dismiss()
                    error(it)
                }
            }

        })

    }
}
