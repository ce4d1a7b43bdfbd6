/*
 * Shares a Content item on Facebook and then reports the resulting post to the app's backend.
 * share makes sure there is a token allowed to read the user's posts, logging in again if needed,
 * and then sharePost shows the share dialog. On success, getLastPostId searches the recent feed
 * for the new post and sendPost sends its id through FacebookPostsService. The host must pass its
 * onActivityResult calls to this object, because login and share results reach the callbacks
 * registered on mFbCallbackManager only that way. Errors end in toasts, dialogs, a logout or a
 * Play Store redirect.
 */
package it.renvetia.abshare.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.toast

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import it.renvetia.abshare.Init
import it.renvetia.abshare.R
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.isPackageInstalled
import it.renvetia.abshare.extensions.logEvent
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.extensions.openPlayStore
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.FacebookId
import it.renvetia.abshare.network.FacebookPostsService
import it.renvetia.abshare.views.CustomerProgressDialog

import java.net.SocketTimeoutException

import retrofit2.HttpException

/**
 * context must be an Activity or a fragment, otherwise the activity initializer throws
 * UnsupportedOperationException during construction. disposables collects the backend calls made
 * by sendPost.
 */
class FacebookUtils(
        val context: Context,
        private val netManager: NetManager,
        val disposables: CompositeDisposable
) {

    /**
     * This one manager receives both the login callback and the share callback, and
     * onActivityResult passes results into it.
     */
    private val mFbCallbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }
    /**
     * Configures the shared LoginManager singleton on first use; with NATIVE_ONLY, login goes only
     * through the installed Facebook app.
     */
    private val mLoginManager: LoginManager by lazy {
        LoginManager.getInstance()
                .setDefaultAudience(DefaultAudience.EVERYONE)
                .setLoginBehavior(LoginBehavior.NATIVE_ONLY)
    }
    /**
     * Lazy, so it reads activity only when first used, even though activity is declared below it.
     */
    private val shareDialog: ShareDialog by lazy { ShareDialog(activity) }
    /**
     * Read once at construction; when false, onActivityResult, share and checkPermissions return
     * without doing anything.
     */
    private val sdkInitialized: Boolean = sdkInitialized(context)
    /**
     * Set to 0 in init; sharePost chooses between the share dialog (0) and a custom Graph post
     * dialog (1) based on it.
     */
    private val type: Int?
    val realm: Realm

    private val activity: Activity = when (context) {
        is Activity -> context
        is android.app.Fragment -> context.activity
        is Fragment -> context.requireActivity()
        else -> throw UnsupportedOperationException("Using an unsupported context")
    }

    /**
     * Shown while the Graph API post of the custom dialog runs, and dismissed in its callback.
     */
    var pd: CustomerProgressDialog? = null

    companion object {
        /**
         * Used both to request the permission at login and to check refreshed tokens with
         * containsAll.
         */
        private val USER_POSTS = listOf("user_posts")

        /**
         * Reads a boolean from the manifest meta-data and treats a missing key as true.
         */
        fun sdkInitialized(context: Context): Boolean {
            return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData.getBoolean("com.facebook.sdk.AutoInitEnabled", true)
        }
    }

    init {
        type = 0
        realm = Init.realmInstance
    }

    /***
     * SHARE
     */

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!sdkInitialized) return

        // This call is the only way that login and share results reach the callbacks registered in
        // loginWithUserPostsPermissions and facebookShareCallback.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Flow: an existing token is refreshed first, and a missing token, a failed refresh or a
     * missing user_posts permission all lead to a new login. The outcome arrives later through
     * callbacks.
     */
    fun share(content: Content) {
        if (!sdkInitialized) return

        val token = AccessToken.getCurrentAccessToken()

        if (token != null) {
            AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                override fun OnTokenRefreshed(accessToken: AccessToken) {
                    // A refreshed token that may read the user's posts goes straight to sharePost;
                    // one without that permission logs in again to ask for it.
                    if (accessToken.permissions.containsAll(USER_POSTS)) {
                        sharePost(content, accessToken.userId)
                    } else {
                        loginWithUserPostsPermissions(content)
                    }
                }

                // A failed refresh falls back to a full login instead of giving up.
                override fun OnTokenRefreshFailed(exception: FacebookException?) {
                    loginWithUserPostsPermissions(content)
                }
            })

            return
        }

        // With no current token, the user has to log in.
        loginWithUserPostsPermissions(content)
        return
    }

    /**
     * Runs callback asynchronously, at most once, and only after a successful refresh of a token
     * that holds user_posts.
     */
    fun checkPermissions(callback: () -> Unit) {
        if (!sdkInitialized) return

        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                override fun OnTokenRefreshed(accessToken: AccessToken?) {
                    // Only a token that may read the user's posts. Nothing happens if there is no
                    // current token or the refresh fails.
                    if (accessToken?.permissions?.containsAll(USER_POSTS) == true) {
                        callback()
                    }
                }

                override fun OnTokenRefreshFailed(exception: FacebookException?) {}
            })
        }
    }

    /**
     * PRIVATE
     */

    private fun loginWithUserPostsPermissions(content: Content) {
        // Registered again on each call, so it captures the content of that call.
        mLoginManager.registerCallback(mFbCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                error("cancel", "LOGIN")
            }

            override fun onError(error: FacebookException?) {
                error(error, "LOGIN_ERR")
                error(error?.message, "LOGIN_ERR")
                // The raw exception is logged twice and then handled for the user.
                handleFacebookError(error)
            }

            override fun onSuccess(result: LoginResult) {
                error(result.accessToken?.userId, "user_ID")
                // The userId of the new token is passed on and later becomes part of the
                // FacebookId.
                sharePost(content, result.accessToken.userId)
            }
        })

        // Asks to read the user's posts, which getLastPostId needs. The LoginResult comes back
        // through onActivityResult.
        mLoginManager.logInWithReadPermissions(activity, USER_POSTS)
    }

    /**
     * Both branches depend on a valid token: the share dialog through the later feed lookup, and
     * the custom dialog through its direct /me/feed post.
     */
    private fun sharePost(content: Content, userId: String) {
        if (type == 0) {
            // Registered before the dialog is shown so that the share result has a handler when it
            // comes back.
            facebookShareCallback(content, userId)

            val contentBuilder = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(content.link))

            content.message?.let {
                if (content.link?.contains("facebook.com") != true &&
                        content.link?.contains("videos") != true) {
                    contentBuilder.setQuote(it)
                }
            }

            shareDialog.show(contentBuilder.build(), ShareDialog.Mode.NATIVE)
        } else if (type == 1) {

            // Lets the user type text for a post made directly through the Graph API, with the
            // link attached.
            val view = MaterialDialog.Builder(context)
                    .negativeText(R.string.default_cancel)
                    .positiveText(R.string.post)
                    .customView(R.layout.custom_facebook_dialog, true)
                    .onPositive { dialog, _ ->
                        pd = CustomerProgressDialog.show(context, null, context.getString(R.string.default_loading))
                        val params: Bundle = Bundle()
                        // "message" is sent only when the text field is not empty; "link" is
                        // always sent.
                        if (dialog.customView?.findViewById<EditText>(R.id.post_text_et)?.text
                                        .toString().length > 0)
                            params.putString("message", dialog.customView?.findViewById<EditText>(R.id.post_text_et)?.text.toString())
                        params.putString("link", content.link)

                        // The callback does not check the response: it dismisses the progress
                        // dialog, logs ShareDone and shows the success toast.
                        GraphRequest(
                                AccessToken.getCurrentAccessToken(),
                                "/me/feed",
                                params,
                                HttpMethod.POST,
                                GraphRequest.Callback {
                                    pd?.dismiss()
                                    logEvent("ShareDone", context)
                                    toast(R.string.postList_shareSuccessTitle, context, long = true)
                                }
                        ).executeAsync()

                    }
                    .onNegative { _, _ -> logEvent("ShareCancel", context) }
                    .build()

            Glide.with(view.context.applicationContext)
                    .load("-- TODO --")
                    .apply(RequestOptions().placeholder(R.drawable.placeholder).dontTransform())
                    .into(view.customView?.findViewById<ImageView>(R.id.preview_iv)!!)
            view.customView?.findViewById<TextView>(R.id.link_title_tv)?.text = "-- TODO --"
            view.customView?.findViewById<TextView>(R.id.link_desc_tv)?.text = "-- TODO --"
            view.show()
        }
    }

    /**
     * Wires the share dialog result: success starts the feed lookup, cancel only logs, and an
     * error goes to handleFacebookError.
     */
    private fun facebookShareCallback(content: Content, userId: String) {
        shareDialog.registerCallback(mFbCallbackManager, object : FacebookCallback<Sharer.Result?> {
            override fun onError(error: FacebookException?) {
                handleFacebookError(error)
            }

            override fun onCancel() {
                logEvent("ArticleShareCancel", context)
                error("cancel", "Cancel_Post_ID")
            }

            override fun onSuccess(result: Sharer.Result?) {
                error(result?.postId, "PostId")
                // The postId in the share result is only logged; the id sent to the backend comes
                // from the feed lookup.
                getLastPostId(content, userId)
            }

        })
    }

    /**
     * Queries at most the last 10 feed items with their type and status_type fields. Nothing
     * happens without a current token.
     */
    private fun getLastPostId(content: Content, userId: String) {
        val token = AccessToken.getCurrentAccessToken()
        if (token != null)
            GraphRequest.newGraphPathRequest(token, "me/feed?fields=type,status_type&limit=10&with=type,status_type",
                    GraphRequest.Callback { response ->
                        // Takes the id of the first shared status in the recent feed
                        var facebookPostId: String? = null
                        // A failed request has no JSON: nothing is sent then
                        val data = response.jsonObject?.optJSONArray("data") ?: return@Callback
                        // Keeps the first match in feed order. For example, with data
                        // [{type:"link"}, {type:"status", status_type:"shared_story", id:"1_2"}],
                        // the result is "1_2".
                        for (i in 0 until data.length()) {
                            val node = data.getJSONObject(i)
                            if (node.optString("type") == "status" &&
                                    node.optString("status_type") == "shared_story") {
                                facebookPostId = node.getString("id")
                                break
                            }
                        }
                        // With no shared story among the 10 items, nothing is reported to the
                        // backend.
                        if (facebookPostId != null) {
                            sendPost(content, userId, facebookPostId)
                        }

                    }).executeAsync()
    }

    /**
     * Sends the found post to the backend using the saved auth token of the last user.
     */
    private fun sendPost(content: Content, userId: String, facebookPostId: String) {
        val authData = realm.getAuthData(Shared.get(context).lastUser)
        // An id that contains "_" is passed on whole. Otherwise it is paired with userId, so "456"
        // with user "123" becomes FacebookId("123", "456").
        val facebookId: FacebookId = if (facebookPostId.contains("_")) {
            FacebookId(facebookPostId)
        } else {
            FacebookId(userId, facebookPostId)
        }

        // Copied into locals so they can be checked for null. If any of the three is null, nothing
        // is sent and nothing is shown.
        val companyId = content.companyId
        val campaignId = content.campaignId
        val shareId = content.id
        if (companyId != null && campaignId != null && shareId != null) {
            ServiceFactory()
                    .with(FacebookPostsService::class)
                    .sendPost(authData?.token, companyId, campaignId, shareId, facebookId)
                    .network(disposables,
                            {
                                logEvent("ArticleShare[Facebook]", context)
                                toast(R.string.postList_shareSuccessTitle, context, long = true)
                            },
                            { e ->
                                val server = (e is HttpException) || (e is SocketTimeoutException)

                                // The order of the checks matters: a 400 is also an HttpException,
                                // so it has to be matched before the server branch. A 401 reaches
                                // the authorization check, and a 500 shows the server toast.
                                if (e is HttpException && e.code() == 400) {
                                    // A 400 shows the wrong-parameters toast alone.
                                    toast(R.string.error_wrongParameters, context, Toast.LENGTH_SHORT, true)
                                } else if (e.isAuthorizationError()) {
                                    // Authorization errors log the user out instead of showing an
                                    // error.
                                    realm.logout(context, disposables)
                                } else if (server) {
                                    toast(R.string.error_server, context, Toast.LENGTH_SHORT, true)
                                    error(e, "sendPost")
                                } else {
                                    // Any other failure shows a generic error dialog.
                                    MaterialDialog.Builder(context)
                                            .title(R.string.error)
                                            .content(R.string.unknown_error_desc)
                                            .positiveText(R.string.default_ok)
                                            .show()
                                    error(e, "RealmException")
                                }
                            }
                    )
        }

    }

    /**
     * Compares with true, so a null connectivity result is treated as offline.
     */
    private fun handleFacebookError(error: FacebookException?) {
        if (netManager.isConnectedToInternet() == true) {
            // Facebook app missing: send the user to the Play Store
            if (!activity.isPackageInstalled("com.facebook.katana")) {
                activity.openPlayStore("com.facebook.katana")
                return
            }
            // When the app is installed, shows the exception message as the title and its stack
            // trace as the text.
            MaterialDialog.Builder(context)
                    .title(error?.message.toString())
                    .content(error?.stackTrace?.joinToString("\n").toString())
                    .positiveText(R.string.default_ok)
                    .show()
        } else {
            // When offline, shows the connection error dialog, whatever the exception was.
            MaterialDialog.Builder(context)
                    .title(context.getString(R.string.error_connectionErrorTitle))
                    .content(context.getString(R.string.error_connectionErrorDesc))
                    .positiveText(R.string.default_ok)
                    .show()
        }

    }
}
