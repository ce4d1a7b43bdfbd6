/*
 * Shares a campaign post to Instagram. `share` checks that Instagram is installed, then either
 * asks for an Instagram handle first (saved to the backend and to Realm) or goes straight to the
 * post image. The image is cached in the app cache directory and downloaded with Glide when
 * missing. The description is then copied to the clipboard, possibly after a confirmation dialog,
 * and the share is reported to the backend. Only after that call succeeds is Instagram launched
 * with a FileProvider URI. Every network call is tied to the shared `disposables`, so disposing it
 * cancels pending requests of this flow.
 */
package it.renvetia.abshare.util

import android.app.Activity
import android.app.Fragment
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.CompoundButton
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.toast
import co.evmevan.eggoid.extension.safeExec

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import it.renvetia.abshare.Init
import it.renvetia.abshare.R
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.isPackageInstalled
import it.renvetia.abshare.extensions.logEvent
import it.renvetia.abshare.extensions.openPlayStore
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.network.InstagramNickname
import it.renvetia.abshare.network.InstagramPostsService
import it.renvetia.abshare.network.UserServices
import it.renvetia.abshare.views.CustomerProgressDialog

import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException

import retrofit2.HttpException

@Suppress("unused")
class InstagramUtils(val context: Context, internal val realm: Realm?, val disposables: CompositeDisposable) {

    /**
     * Resolves the hosting Activity once, at construction. Any other kind of context throws
     * immediately, and the trailing `!!` throws if the resolved activity is null.
     */
    private val activity: Activity = when (context) {
        is Activity -> context
        is Fragment -> context.activity
        is androidx.fragment.app.Fragment -> context.requireActivity()
        else -> throw UnsupportedOperationException("Using an unsupported context")
    }!!

    /**
     * Entry point of the share flow. `onError` is passed along the whole chain but is only invoked
     * by the backend report in `sendToBackend`.
     */
    fun share(post: Content, onError: (error: Throwable) -> Unit) {
        // When Instagram is missing, the Play Store page is opened and the flow ends here without
        // calling `onError`.
        if (!activity.isPackageInstalled("com.instagram.android")) {
            activity.openPlayStore("com.instagram.android")
            return
        }

        val lastUserId = Shared.get(context).lastUser
        val data: AuthData? = realm.getAuthData(lastUserId)

        // A missing record or a missing handle both lead to the nickname dialog. That path resumes
        // at `getPostImage` once the handle is saved.
        if (data?.instagramHandle == null) {
            requestUsername(post, onError)
        } else {
            getPostImage(post, onError)
        }
    }

    /**
     * A cached file larger than 100 bytes is reused as is. For example, a 0-byte file left by an
     * earlier attempt is treated as incomplete and downloaded again.
     */
    internal fun getPostImage(post: Content, onError: (error: Throwable) -> Unit) {
        val file = File(getInstagramFileName(post))
        if (file.exists() && file.length() > 100) {
            realShare(post, file, onError)
        } else {
            file.createNewFile()
            downloadImage(file, post, onError)
        }
    }

    /**
     * Glide decodes `post.ogImage` into a Bitmap and writes it over the cache file as PNG. Only
     * `onResourceReady` continues the flow, so a failed load neither shares nor calls `onError`.
     */
    private fun downloadImage(file: File, post: Content, onError: (error: Throwable) -> Unit) {
        Glide.with(context)
                .asBitmap()
                .load(post.ogImage)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        FileOutputStream(file).use {
                            // A failing compress is swallowed by `runCatching`, and the share
                            // still proceeds with whatever was written.
                            runCatching { resource.compress(Bitmap.CompressFormat.PNG, 100, it) }
                            realShare(post, file, onError)
                        }
                    }
                })
    }

    /**
     * Puts `post.ogDescription` on the clipboard as plain text, then runs `callback`. When the
     * dialog is cancelled, neither the copy nor the callback happens, so the share stops silently.
     */
    private fun copyToClipboard(post: Content, callback: () -> Unit) {

        val copy: () -> Unit = {
            ContextCompat.getSystemService(context, ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("clipId", post.ogDescription))
        }

        if (Shared.get(context).avoidInstagramClipboardWarning) {
            copy()
            callback()
        } else {
            // Holds the checkbox state only while the dialog is open. It is persisted only if the
            // user confirms with OK, so ticking the box and then cancelling keeps the warning.
            var shouldAvoidWarning = false
            MaterialDialog.Builder(context)
                    .title(R.string.copy_to_clipboard_title)
                    .content(R.string.copy_to_clipboard_message)
                    .checkBoxPrompt(context.getString(R.string.dont_show_again), shouldAvoidWarning, CompoundButton.OnCheckedChangeListener { _, isChecked ->
                        shouldAvoidWarning = isChecked
                    })
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .onPositive { _, _ ->
                        if (shouldAvoidWarning)
                            Shared.get(context).avoidInstagramClipboardWarning = true
                        copy()
                        callback()
                    }.show()
        }
    }

    /**
     * Reports the share to the backend. It reads auth data from `Init.realmInstance`, not from the
     * `realm` given to the constructor. If any of the three post ids is null, no request is made
     * and neither callback runs.
     */
    internal fun sendToBackend(post: Content, onSuccess: () -> Unit, onError: (error: Throwable) -> Unit) {
        val realm = Init.realmInstance
        val profileId = Shared.get(context).lastUser
        val data: AuthData? = realm.getAuthData(profileId)

        val companyId = post.companyId
        val campaignId = post.campaignId
        val postId = post.id

        if (companyId != null && campaignId != null && postId != null) {
            ServiceFactory()
                    .with(InstagramPostsService::class)
                    .sendPost(data?.token, companyId, campaignId, postId)
                    .network(disposables, {
                        "ArticleShare[Instagram]".logEvent(context, postId.toString())
                        onSuccess()
                    }) { error: Throwable ->
                        onError(error)
                    }
        }
    }

    /**
     * Fixes the order clipboard, then backend report, then Instagram intent, so Instagram is
     * opened only for posts the backend has accepted.
     */
    private fun realShare(post: Content, imageFile: File, onError: (error: Throwable) -> Unit) {
        copyToClipboard(post) {
            // `getUriForFile` only accepts files inside a path configured for this provider
            // authority. The cache file must lie in one of those paths.
            val imageUri = FileProvider.getUriForFile(context, "it.renvetia.abshare.provider", imageFile)
            // Instagram opens only after the backend accepts the post; its refusal goes to onError.
            sendToBackend(post, {
                var shareIntent: Intent
                // First targets Instagram's share handler activity directly. If starting it
                // throws, the catch block retries with a package-only intent. That retry is not
                // guarded, so a second failure propagates.
                try {
                    shareIntent = Intent(Intent.ACTION_SEND)
                            .setComponent(ComponentName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity"))
                            .setType("image/*")
                            .putExtra(Intent.EXTRA_STREAM, imageUri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    context.startActivity(shareIntent)
                } catch (exception: Exception) {
                    // Fall back to letting Instagram pick its own share target
                    shareIntent = Intent(Intent.ACTION_SEND).setPackage("com.instagram.android")
                            .setType("image/*")
                            .putExtra(Intent.EXTRA_STREAM, imageUri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    context.startActivity(shareIntent)
                }
            }, onError)
        }
    }

    /**
     * Asks for the Instagram handle. The input callback fires only on OK, so cancelling ends the
     * share flow.
     */
    private fun requestUsername(post: Content, onError: (error: Throwable) -> Unit) {
        MaterialDialog.Builder(context)
                .title(R.string.instagram_set_nickname_dialog_title)
                .content(R.string.instagram_set_nickname_dialog_message)
                .input(context.getString(R.string.instagram_set_nickname_dialog_input), null) { _, input ->
                    sendInstagramHandle(post, input.toString(), onError)
                }
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .show()
    }

    private fun sendInstagramHandle(post: Content, fullInstagramHandle: String, onError: (error: Throwable) -> Unit) {
        (fullInstagramHandle.trim().removePrefix("@")).takeIf { it.isNotBlank() }
                ?.let { instagramHandle: String ->
                    val dialog = CustomerProgressDialog.show(context, null, context.getString(R.string.default_loading))
                    val lastUserId = Shared.get(context).lastUser
                    val data: AuthData? = realm.getAuthData(lastUserId)

                    val companyId = data?.companyId
                    val userId = data?.userId

                    // If the stored auth data lacks a company or user id, the progress dialog is
                    // just dismissed and the flow ends.
                    companyId?.let { companyIdValue ->
                        userId?.let { userIdValue ->
                            ServiceFactory().with(UserServices::class)
                                    .setInstagramNickname(data?.token, companyIdValue, userIdValue, InstagramNickname(instagramHandle))
                                    .network(disposables, { responseBody ->
                                        realm.safeExec { realm ->
                                            realm.where(AuthData::class.java)
                                                    .equalTo("userId", userIdValue)
                                                    .findFirst()
                                                    ?.instagramHandle = instagramHandle
                                        }.then {
                                            dialog?.dismiss()
                                            // The share resumes only after the local write
                                            // succeeds; a failed write just shows its message.
                                            getPostImage(post, onError)
                                        }.onError { error ->
                                            dialog?.dismiss()
                                            error.message.toast(context)
                                        }
                                    }, { error: Throwable ->
                                        if (error is HttpException && error.code() == 400) {
                                            // A 400 gets the wrong-parameters toast alone.
                                            R.string.error_wrongParameters.toast(context, Toast.LENGTH_SHORT, true)
                                            dialog?.dismiss()
                                        } else if (error.isAuthorizationError()) {
                                            // An authorization failure logs the user out, and the
                                            // progress dialog is dismissed whether the logout
                                            // succeeds or fails.
                                            realm.logout(context, disposables, {
                                                dialog?.dismiss()
                                            }, {
                                                dialog?.dismiss()
                                            })
                                        } else if (error is HttpException || error is SocketTimeoutException) {
                                            // Server errors and timeouts show a short toast and
                                            // are logged under "updateUserData".
                                            R.string.error_server.toast(context, Toast.LENGTH_SHORT, true)
                                            dialog?.dismiss()
                                            error.error("updateUserData")
                                        } else {
                                            // Any other failure gets a generic error dialog and is
                                            // logged under "RealmException".
                                            MaterialDialog.Builder(context)
                                                    .title(R.string.error)
                                                    .content(R.string.unknown_error_desc)
                                                    .positiveText(R.string.default_ok)
                                                    .show()
                                            error.error("RealmException")
                                            dialog?.dismiss()
                                        }
                                    })
                        } ?: dialog?.dismiss()
                    } ?: dialog?.dismiss()
                }
    }

    /**
     * Builds the cache path from the three ids, so each post maps to one file. For example,
     * company 3, campaign 7 and post 42 give "<cacheDir>/3-7-42". A null id becomes the text
     * "null" in the name.
     */
    private fun getInstagramFileName(post: Content): String {
        return File(context.cacheDir, "${post.companyId}-${post.campaignId}-${post.id}").absolutePath
    }
}
