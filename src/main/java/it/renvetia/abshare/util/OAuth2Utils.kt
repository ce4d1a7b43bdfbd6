/*
 * Signs the member in to LinkedIn and shares content there for one details screen. openShareDialog
 * shows the share dialog at once when this object already holds a token; otherwise it starts the
 * authorization code flow. The activity must pass its result to onActivityResult, which trades the
 * code for a token and then shows the dialog. share posts to LinkedIn and reports the share to the
 * app's backend, and dispose must run when the activity ends.
 */
package it.renvetia.abshare.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.toast
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import it.renvetia.abshare.Init
import it.renvetia.abshare.R
import it.renvetia.abshare.activities.PublicContentDetailsActivity
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.fragments.LinkedinShareDialog
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.LinkedinPost
import it.renvetia.abshare.network.LinkedinPostV2
import it.renvetia.abshare.network.LinkedinPostsService
import it.renvetia.abshare.network.LinkedinService
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientSecretPost
import net.openid.appauth.ResponseTypeValues
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * LinkedIn sharing: OAuth2 sign-in (authorization code) with AppAuth, then the share through LinkedIn's API.
 */
class OAuth2Utils(private val activity: PublicContentDetailsActivity) {

    companion object {
        /**
         * Marks the sign-in result so that onActivityResult can tell it apart.
         */
        private const val REQUEST_LINKEDIN_AUTH = 753
        // The system property points the sign-in at another server (a local one in tests)
        private val oauthUrl get() = System.getProperty("abshare.linkedin.oauth.url", "https://www.linkedin.com/oauth/v2/")
    }

    private val disposables = CompositeDisposable()
    /**
     * Kept in memory only; a new instance, as after recreation, has to sign in again.
     */
    private var accessToken: String? = null
    private val authService by lazy { AuthorizationService(activity) }

    fun openShareDialog(companyId: Int?) {
        if (accessToken != null) return showShareDialog()
        // Both endpoints derive from oauthUrl, so the override moves authorization and token
        // exchange together.
        val config = AuthorizationServiceConfiguration(Uri.parse(oauthUrl + "authorization"), Uri.parse(oauthUrl + "accessToken"))
        val request = AuthorizationRequest.Builder(config, activity.getString(R.string.linkedin_client_id),
                ResponseTypeValues.CODE, Uri.parse(activity.getString(R.string.linkedin_redirect_uri)))
                .setScope("r_liteprofile w_member_social")
                .build()
        activity.startActivityForResult(authService.getAuthorizationRequestIntent(request), REQUEST_LINKEDIN_AUTH)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes, or a result without data, are left untouched.
        if (requestCode != REQUEST_LINKEDIN_AUTH || data == null) return
        val response = AuthorizationResponse.fromIntent(data)
        // A cancelled or refused sign-in ends here; the error is logged only when the intent
        // carries one.
        if (resultCode != Activity.RESULT_OK || response == null) {
            AuthorizationException.fromIntent(data)?.error("LinkedinAuth")
            return
        }
        // LinkedIn's token response has no token_type, which AppAuth's token request requires: the code is exchanged here
        val exchange = response.createTokenExchangeRequest()
        // The form holds the exchange's own parameters, such as grant type, code and redirect URI,
        // plus client_id and client_secret from ClientSecretPost.
        val form = FormBody.Builder()
        (exchange.requestParameters + ClientSecretPost(activity.getString(R.string.linkedin_client_secret))
                .getRequestParameters(exchange.clientId)).forEach { (name, value) -> form.add(name, value) }
        // The blocking call runs on the io scheduler through network; a body without access_token
        // throws, and that reaches the error branch.
        Observable.fromCallable {
            OkHttpClient().newCall(Request.Builder().url(exchange.configuration.tokenEndpoint.toString()).post(form.build()).build())
                    .execute().use { JSONObject(it.body()!!.string()).getString("access_token") }
        }.network(disposables, { accessToken = it; showShareDialog() }) {
            it.error("LinkedinToken")
            // isLong true makes this a long toast.
            R.string.error.toast(activity, Toast.LENGTH_SHORT, true)
        }
    }

    fun share(context: Context?, text: String, content: Content, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        val token = "Bearer $accessToken"
        val linkedin = ServiceFactory().with(LinkedinService::class)
        // The app's token for the last signed-in user, read from Realm; an empty string is sent
        // when none is stored.
        val auth = Init.realmInstance.getAuthData(Shared.get(context ?: activity).lastUser)
        // Three calls run in sequence: the member's id, a share built with it, then that share's
        // id sent to the app's backend with the content's ids (0 when missing). Any failure skips
        // the rest.
        linkedin.getMe(token)
                .flatMap { me -> linkedin.shareContent(token, post = LinkedinPostV2(me.id, content, text)) }
                .flatMap { share ->
                    ServiceFactory().with(LinkedinPostsService::class).sendPost(auth?.token ?: "", content.companyId ?: 0,
                            content.campaignId ?: 0, content.id ?: 0, LinkedinPost(share.id))
                }
                .network(disposables, { onSuccess() }, onError)
    }

    /**
     * Clearing first stops callbacks from reaching a finished activity; then AppAuth's service is
     * released.
     */
    fun dispose() {
        disposables.clear()
        authService.dispose()
    }

    private fun showShareDialog() = LinkedinShareDialog().show(activity.supportFragmentManager, "linkedin_share")
}
