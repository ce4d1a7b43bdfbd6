/*
 * Lets a user enter a username and an activation code, accept the privacy policy, and submit them
 * to the registration service; on success it opens BindPhoneActivity with the user's full name,
 * username and code. Three lazily built observables watch the two fields and the checkbox, and
 * onStart combines them to dim the confirm button until all are valid. The button stays clickable,
 * so the click path re-checks the same rules before any request. The progress dialog in pd is
 * shared by the request callbacks and onPause.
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
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import it.renvetia.abshare.R
import it.renvetia.abshare.activities.BaseAppActivity
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.extensions.openPrivacyPolicy
import it.renvetia.abshare.network.ActivationCodeRequest
import it.renvetia.abshare.network.RegistrationServices
import it.renvetia.abshare.views.CustomerProgressDialog
import kotlinx.android.synthetic.main.activity_activation_code.*
import java.net.SocketTimeoutException
import retrofit2.HttpException

class ActivationCodeActivity : BaseAppActivity() {


    /**
     * Lazy so the synthetic view lookup runs only after setContentView; emits the current text's
     * validity on subscription and on every edit.
     */
    private val nameObs by lazy {
        RxTextView.textChanges(username_et)
        .map { name -> isUsernameValid(name) }
    }

    private val activationCodeObs by lazy {
        RxTextView.textChanges(activation_code_et)
        .map { t -> isActivationCodeValid(t) }
    }

    /**
     * Emits the current checked state first, then each toggle.
     */
    private val privacyPolicyObs by lazy {
        RxCompoundButton.checkedChanges(privacy_policy_box)
    }

    /**
     * Stays null until the first submission; kept so onPause and both request callbacks can
     * dismiss the same dialog.
     */
    var pd: CustomerProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_code)

        // Prefills the username when the launching screen passed one.
        if (intent.hasExtra("username")) {
            val username = intent.getStringExtra("username")
            username_et.setText(username)
        }

        confirm_btn.setOnClickListener {
            val username = username_et.text.toString()
            val activationCode = activation_code_et.text.toString()
            val body = ActivationCodeRequest(username, activationCode)

            validateActivationCode(body)
        }

        privacy_policy_label.setOnClickListener {
            openPrivacyPolicy()
        }

        // Hands the typed username to the login screen only when it is not blank, then finishes so
        // this screen leaves the back stack.
        goto_signin_btn.setOnClickListener {
            val loginActivityIntent = Intent(this, LoginActivity::class.java)
            val username = username_et.text.toString()
            if (!username.isBlank())
                loginActivityIntent.putExtra("username", username)

            startActivity(loginActivityIntent)
            finish()
        }

    }

    fun isUsernameValid(username: CharSequence) = !username.isBlank()

    /**
     * Codes need at least six characters: "12345" is rejected, "123456" accepted.
     */
    fun isActivationCodeValid(activationCode: CharSequence) = activationCode.length > 5

    override fun onStart() {
        super.onStart()

        // combineLatest waits until each source has emitted once, then recomputes on any change;
        // only the alpha changes, not whether the button is enabled.
        Observable.combineLatest(nameObs, activationCodeObs, privacyPolicyObs,
                Function3<Boolean, Boolean, Boolean, Boolean> { isNameValid, isCodeValid, isPrivacyAccepted -> isNameValid && isCodeValid && isPrivacyAccepted }).subscribe {
            confirm_btn.alpha = if (it) 1.0f else 0.5f
        }.addTo(disposables)
    }

    override fun onPause() {
        super.onPause()

        // Dismissed when the activity pauses so the dialog does not outlive the visible screen.
        if (pd != null && pd!!.isShowing)
            pd?.dismissNow()
    }

    /**
     * Checks run in order and only the first failure is toasted; the request is sent only when all
     * three pass.
     */
    private fun validateActivationCode(body: ActivationCodeRequest) {
        if (!isUsernameValid(username_et.text.toString()))
            R.string.error_invalid_username.toast(this, Toast.LENGTH_SHORT, true)
        else if (!isActivationCodeValid(activation_code_et.text.toString()))
            R.string.error_invalid_code.toast(this, Toast.LENGTH_SHORT, true)
        else if (!privacy_policy_box.isChecked)
            R.string.must_accept_privacy_policy.toast(this, Toast.LENGTH_SHORT, true)
        else {
            pd = CustomerProgressDialog
                    .show(this, null, getString(R.string.default_loading))
            ServiceFactory().with(RegistrationServices::class)
                    .checkActivationCode("YOUR_API_KEY", body)
                    .network(
                    disposables,
                    {
                        // The full name joins name and surname with one space, e.g. "Ada" and
                        // "Lovelace" give "Ada Lovelace".
                        pd?.dismiss()
                        val intent = Intent(this, BindPhoneActivity::class.java)
                        intent.putExtra("fullName", "${it.data.user.name} ${it.data.user.surname}")
                        intent.putExtra("username", body.username)
                        intent.putExtra("activationCode", body.activation_key)
                        startActivity(intent)
                        finish()
                    },
                    {
                        // Branches are tried top to bottom, so 400 and 404 get their own messages
                        // before the general HttpException branch; an authorization error hands
                        // off to logout, which dismisses the dialog through either of its
                        // callbacks.
                        when {
                            it is HttpException && it.code() == 400 -> {
                                R.string.error_wrongParameters.toast(this, Toast.LENGTH_SHORT, true)
                                pd?.dismiss()
                            }

                            it is HttpException && it.code() == 404 -> {
                                R.string.error_signupWrongCode.toast(this, Toast.LENGTH_SHORT, true)
                                pd?.dismiss()
                            }

                            it.isAuthorizationError() ->
                                realm?.logout(this, disposables, { pd?.dismiss() }, { pd?.dismiss() })

                            it is HttpException || it is SocketTimeoutException -> {
                                R.string.error_server.toast(this, Toast.LENGTH_SHORT, true)
                                pd?.dismiss()
                                it.error()
                            }

                            else -> {
                                // Any other failure is logged with this tag and shown in a modal
                                // dialog instead of a toast.
                                it.error("RealmException")
                                pd?.dismiss()
                                MaterialDialog.Builder(this)
                                        .title(R.string.error)
                                        .content(R.string.unknown_error_desc)
                                        .positiveText(R.string.default_ok)
                                        .show()
                            }
                        }
                    }
            )

        }
    }

}
