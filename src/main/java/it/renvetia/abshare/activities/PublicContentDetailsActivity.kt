/*
 * Shows one public content item in a WebView, with a bottom sheet that holds share buttons, a star
 * rating and an optional survey button. onCreate reads the content id from the intent and takes
 * the item from the detail view model. If the item is not there yet, it asks the main view model
 * to fetch public content, refreshes the detail model and then builds the UI, or closes the screen
 * on failure. initUI loads the page, wires the sheet and the rating, and fills the share buttons.
 * Results from launched activities are passed to the OAuth, Facebook and survey handlers in turn.
 * The back action depends on whether the screen was opened by the notification action.
 */
package it.renvetia.abshare.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.WebChromeClient
import android.widget.RatingBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.evmevan.eggoid.extension.clearTask
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.toast

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError

import it.renvetia.abshare.ACTION_GO_TO_PUBLIC_CONTENT
import it.renvetia.abshare.R
import it.renvetia.abshare.extensions.getIntValue
import it.renvetia.abshare.extensions.showFirst
import it.renvetia.abshare.extensions.showSecond
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.interfaces.IPostDetailViewModel
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.ContentAttachment
import it.renvetia.abshare.util.FacebookUtils
import it.renvetia.abshare.util.InstagramUtils
import it.renvetia.abshare.util.NetManager
import it.renvetia.abshare.util.OAuth2Utils
import it.renvetia.abshare.viewModels.viewModel
import it.renvetia.abshare.views.CustomerWebViewClient

import kotlinx.android.synthetic.main.activity_public_content_details.*
import kotlinx.android.synthetic.main.activity_public_content_details.view.*

class PublicContentDetailsActivity : BaseAppActivity() {

    companion object {
        /**
         * Permission request code; onRequestPermissionsResult resumes the attachment download only
         * for this code.
         */
        private const val REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 852
        /**
         * Survey request code; surveyMonkeyResult ignores any result that does not carry it.
         */
        private const val SURVEY_REQUEST_CODE = 845
    }

    // The factory receives postId, so the id is read from the intent the first time this model is
    // built.
    internal val viewModel: IPostDetailViewModel by viewModel {
        IPostDetailViewModel.get(this, disposables, postId)
    }
    // Used only when the item is not in the detail model yet, to fetch public content before
    // retrying.
    internal val mainViewModel: IMainViewModel by viewModel {
        IMainViewModel.get(this, disposables)
    }

    // Taken from the "content_id" extra; onCreate treats -1 as no id and closes the screen.
    val postId: Int by lazy {
        intent.getIntValue("content_id")
    }

    private val netManager: NetManager by lazy { NetManager(this) }
    private val facebookUtils: FacebookUtils by lazy { FacebookUtils(this, netManager, disposables) }
    private val instagramUtils: InstagramUtils by lazy {
        InstagramUtils(
            this,
            realm,
            disposables
        )
    }
    val oauthUtils: OAuth2Utils by lazy { OAuth2Utils(this) }
    private val surveyMonkeySdk: SurveyMonkey by lazy { SurveyMonkey() }
    private val webViewClient: CustomerWebViewClient by lazy { CustomerWebViewClient() }

    // Last rating the server accepted. A failed update puts the bar back to this value.
    private var lastRating = 0f
    private lateinit var bottomSheet: BottomSheetBehavior<ConstraintLayout>
    // Set in onCreate from the intent action; onBackPressed reads it to pick the back behaviour.
    private var isFromNotification = false

    // Stays null until the view model yields the item; initUI closes the screen if it is still
    // null.
    private var post: Content? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_content_details)
        isFromNotification = intent.action == ACTION_GO_TO_PUBLIC_CONTENT

        // Returning here keeps the view models, which depend on postId, from being built with a
        // missing id.
        if (postId == -1) {
            onPostMissing()
            return
        }

        post = viewModel.content

        if (post != null)
            initUI()
        else {
            webViewClient.showSpinner(this)
            // On success the detail model is refreshed and initUI tries again. If the item is
            // still absent, initUI ends in onPostMissing. The second lambda handles failure.
            mainViewModel.fetchPublicContent(null, null, {
                viewModel.refreshContent()
                post = viewModel.content
                initUI()
            }) {
                onPostMissing()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        webViewClient.onPause()
    }

    private fun initUI() {
        // Returning onPostMissing() returns Unit, so this exits initUI once the screen has been
        // told to finish.
        val content = post ?: return onPostMissing()
        // Must run before the listeners below, because open_sheet_btn and dark_overlay read the
        // lateinit bottomSheet.
        setupBottomSheet()
        setupWebview()
        // With a null link only the sheet and WebView setup happen; the page, share buttons,
        // rating and survey are left unwired.
        content.link?.let { postLink ->
            // Complex contents need the app flag and the user's token
            val headers = if (content.complex) {
                mapOf("Authorization" to viewModel.userToken)
            } else {
                emptyMap<String, String>()
            }
            // For complex content, app=1 is appended with the correct separator: "/p?id=3" becomes
            // "/p?id=3&app=1", and "/p" becomes "/p?app=1".
            val link = if (content.complex) {"$postLink${if (postLink.contains("?")) "&" else "?"}app=1"} else {postLink}
            webview.loadUrl(link, headers)

            linkedin_share.setOnClickListener { oauthUtils.openShareDialog(content.companyId) }
            facebook_share.setOnClickListener { facebookUtils.share(content) }
            instagram_share.setOnClickListener { instagramUtils.share(content, ::onShareError) }

            // The survey controls appear only when a collector hash is present.
            if (content.surveyCollectorHash != null)
                loadSurvey(content.surveyCollectorHash!!)

            val feedback = content.feedback
            rate_view_switcher.visibility = VISIBLE

            // A null or zero feedback leaves the bar at its default and keeps lastRating at 0.
            if (feedback != null && feedback > 0) {
                lastRating = feedback.toFloat()
                rate_bar.rating = lastRating
            }

            // The fromUser check stops the programmatic rating changes at 148 and 209 from sending
            // another update.
            rate_bar.onRatingBarChangeListener =
                RatingBar.OnRatingBarChangeListener { _: RatingBar, rating: Float, fromUser: Boolean ->
                    if (fromUser)
                        updateFeedback(rating)
                }

            open_sheet_btn.setOnClickListener {
                if (bottomSheet.state != BottomSheetBehavior.STATE_EXPANDED)
                    bottomSheet.state =  BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    private fun setupWebview() {
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        webview.settings.javaScriptEnabled = true
        webview.settings.javaScriptCanOpenWindowsAutomatically = false
        webview.webViewClient = webViewClient
        webview.webChromeClient = WebChromeClient()
    }

    private fun setupBottomSheet() {
        // Touches on the overlay are consumed only to collapse an expanded sheet; in any other
        // state they pass through.
        dark_overlay.setOnTouchListener { _, _ ->
            if (bottomSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
                true
            }
            else
                false
        }

        bottomSheet = BottomSheetBehavior.from(bottom_sheet)

        bottomSheet.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            @SuppressLint("SwitchIntDef")
            override fun onStateChanged(view: View, newState: Int) {}

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The overlay darkens in step with the sheet: offset 1 (expanded) gives alpha 0.3,
                // and offset 0.5 gives 0.15.
                dark_overlay.alpha = slideOffset * 0.3f
            }
        })

        // Each share button is shown or hidden by its own enable flag on the content.
        post?.let { content ->
            with (findViewById<ConstraintLayout>(R.id.bottom_sheet)) {
                linkedin_share.visibility = if (content.enableLinkedin) VISIBLE else GONE
                facebook_share.visibility = if (content.enableFacebook) VISIBLE else GONE
                instagram_share.visibility = if (content.enableInstagram) VISIBLE else GONE
            }
        }
    }

    private fun updateFeedback(rating: Float) {
        // Switches to the switcher's second view while the request runs. The rating is truncated
        // to an Int, so 3.5 is sent as 3.
        rate_view_switcher.showSecond()
        // lastRating advances only on success. On failure the bar is reset to it, and the reset is
        // not fromUser, so it does not loop.
        viewModel.updateFeedback(rating.toInt(), { rate_view_switcher.showFirst(); lastRating = rating },
            { e ->
                e.printStackTrace()
                rate_view_switcher.showFirst()
                rate_bar.rating = lastRating
                R.string.error.toast(this, Toast.LENGTH_SHORT, true)
            }
        )
    }

    private fun loadSurvey(surveyHash: String) {
        survey_view_switcher.visibility = VISIBLE
        survey_btn.setOnClickListener {
            // The result comes back through onActivityResult under SURVEY_REQUEST_CODE.
            surveyMonkeySdk.startSMFeedbackActivityForResult(this, SURVEY_REQUEST_CODE, surveyHash)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button triggers the custom back logic, and the superclass result is still
        // returned.
        if (item.itemId == android.R.id.home)
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to all three handlers, so each must ignore request codes it does not
        // own.
        oauthUtils.onActivityResult(requestCode, resultCode, data)
        facebookUtils.onActivityResult(requestCode, resultCode, data)
        surveyMonkeyResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Once the permission is granted, the download for the current post is retried.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                downloadAttachment(post)
    }

    private fun downloadAttachment(content: Content?) {
        // Without the permission, a request is made instead, and the download resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {

            // One toast covers all attachments. A null or empty list queues nothing and shows
            // nothing.
            if (content?.attachments?.isNotEmpty() == true)
                R.string.download_attachment_started.toast(this, Toast.LENGTH_SHORT, true)

            content?.attachments?.forEach { attachment: ContentAttachment ->
                val request = DownloadManager.Request(Uri.parse(attachment.link))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The saved file name is the last path segment of the link, so
                // ".../files/report.pdf" is saved as "report.pdf" in Downloads.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(attachment.link).lastPathSegment)

                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }
        } else
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION
            )
    }

    private fun surveyMonkeyResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (requestCode == SURVEY_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A completed survey switches the survey area to its second view.
                    survey_view_switcher.showSecond()
                }
                // A cancel is only logged and not shown to the user.
                Activity.RESULT_CANCELED -> "User canceled, it's ok".error()
                else -> {
                    // The error extra may be absent or of another type. The safe cast then gives
                    // null, and only the toast appears.
                    val smError = data?.getSerializableExtra("smError") as? SMError
                    smError?.printStackTrace()
                    R.string.survey_error.toast(this, Toast.LENGTH_SHORT, true)
                }
            }
        }
    }

    private fun onPostMissing() {
        // Called when the id is missing, the fetch fails, or no item is found; the activity
        // finishes right after the toast.
        Toast.makeText(this, "Post non trovato", Toast.LENGTH_LONG).show()
        finish()
    }

    // Passed to the Instagram share as its failure callback. The throwable is not shown; a generic
    // dialog appears instead.
    fun onShareError(throwable: Throwable) {
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage( R.string.something_went_wrong)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onDestroy() {
        // OAuth helpers are disposed before the superclass tears down the activity.
        oauthUtils.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // When opened by the notification action, the task is cleared to MainActivity instead of
        // returning to the previous screen.
        if (isFromNotification)
            clearTask(MainActivity::class)
        else
            goBack()
    }
}
