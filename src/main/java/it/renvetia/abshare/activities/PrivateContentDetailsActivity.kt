/*
 * Shows one piece of private content in a WebView, and optionally a feedback survey and a button
 * to download attachments. The content id comes from the launching intent. The content is read
 * from the detail view model, or fetched through the main view model first when it is not cached
 * yet. initUI then configures the WebView, loads the content link and sets up the survey and
 * download controls. An injected script and the JSInterface bridge resize the WebView to the
 * page's height. Permission and survey results come back through the activity callbacks.
 */
package it.renvetia.abshare.activities

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider

import co.evmevan.eggoid.extension.clearTask
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.toast

import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError

import it.renvetia.abshare.ACTION_GO_TO_PRIVATE_CONTENT
import it.renvetia.abshare.R
import it.renvetia.abshare.extensions.getIntValue
import it.renvetia.abshare.extensions.showSecond
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.interfaces.IPostDetailViewModel
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.views.CustomerWebViewClient

import kotlinx.android.synthetic.main.activity_private_content_details.*

import java.io.File

class PrivateContentDetailsActivity: BaseAppActivity() {

    /**
     * Read from the "content_id" extra; onCreate treats -1 as no content to show.
     */
    private val postId by lazy { intent.getIntValue("content_id") }
    /**
     * Created on first access and kept in viewModelStore; the factory ignores modelClass and
     * always builds through IPostDetailViewModel.get with this activity's disposables and postId.
     */
    internal val viewModel: IPostDetailViewModel by ViewModelLazy(IPostDetailViewModel::class,
            { viewModelStore },
            {
                object : ViewModelProvider.NewInstanceFactory() {
                    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                        @Suppress("UNCHECKED_CAST")
                        return IPostDetailViewModel.get(this@PrivateContentDetailsActivity, disposables, postId) as T
                    }
                }
            })
    /**
     * Same lazy pattern as viewModel, without a post id; used only to fetch private content when
     * the detail view model has none.
     */
    internal val mainViewModel: IMainViewModel by ViewModelLazy(IMainViewModel::class,
        { viewModelStore },
        {
            object : ViewModelProvider.NewInstanceFactory() {
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return IMainViewModel.get(this@PrivateContentDetailsActivity, disposables) as T
                }
            }
        })
    /**
     * Stays null until it is read from viewModel, either at once or after the fetch succeeds;
     * initUI falls back to onPostMissing if it is still null.
     */
    private var post: Content? = null
    /**
     * Set when the intent action is ACTION_GO_TO_PRIVATE_CONTENT; it decides where back navigation
     * leads.
     */
    private var isFromNotification = false
    private val surveyMonkeySdk by lazy { SurveyMonkey() }
    // Reports the page height to the JS interface so the WebView can be resized to fit
    private val webViewClient by lazy { object: CustomerWebViewClient(){
        /**
         * After each finished load, injects a script that measures the document every 200 ms and
         * calls AndroidInterface.updateHeight only when the height differs from the last value
         * sent. Each new page starts its own interval.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view?.loadUrl("javascript:(function() {\n" +
                    "var prevH = 0;\n" +
                    "var refreshDocHeight = function(){\n" +
                    "    console.log(\"Refreshing...\");\n" +
                    "    var h = Math.max(document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight);\n" +
                    "    if(h != prevH) {\n" +
                    "        console.log(\"Update from \"+prevH+\" to \"+h);\n" +
                    "        prevH = h;\n" +
                    "        AndroidInterface.updateHeight(\"\"+h);\n" +
                    "    }\n" +
                    "};\n" +
                    "window.setInterval(refreshDocHeight, 200);\n" +
                    "\n" +
                    "})()")


        }


    }}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_content_details)
        intent.apply {
            // The return below is a non-local return from onCreate, because apply is inline, so
            // nothing after it runs for a missing id.
            isFromNotification = action == ACTION_GO_TO_PRIVATE_CONTENT
            if(postId == -1){
                onPostMissing()
                return
            }
            post = viewModel.content
        }.also {
            // The spinner shows only while the content has to be fetched.
            if(post == null) webViewClient.showSpinner(this)
        }.run{
            // On success the detail view model is refreshed and re-read before initUI; on failure
            // the activity closes through onPostMissing.
            if(post == null) mainViewModel.fetchPrivateContent(null, {
                viewModel.refreshContent()
                post = viewModel.content
                initUI()
            }, {
                onPostMissing()
            }) else initUI()
        }
    }

    private fun initUI() {
        post?.apply {
            setupWebview()
            // The WebView load, the survey and the download button are set up only when the
            // content has a link.
            link?.run{
                var headerMap: Map<String, String> = mapOf()
                var postLink = this
                // Complex content is requested in app mode with the user's token. "page?id=3"
                // becomes "page?id=3&app=1" and "page" becomes "page?app=1", and the token goes in
                // the Authorization header.
                if(complex){
                    if(postLink.contains("?")) postLink = "$postLink&app=1"
                    else postLink = "$postLink?app=1"
                    headerMap = mapOf(Pair("Authorization", viewModel.userToken))
                }
                webview.loadUrl(postLink, headerMap)
                surveyCollectorHash?.run{
                    loadSurvey(this)
                }
                if(attachments.isNotEmpty()) {
                    download_ll.visibility = View.VISIBLE
                    download_ll.setOnClickListener { downloadAttachment() }
                } else {
                    download_ll.visibility = View.GONE
                    download_ll.setOnClickListener(null)
                }

            }
        } ?: onPostMissing()
    }

    override fun onPause() {
        super.onPause()
        webViewClient.onPause()
    }

    override fun onDestroy() {
        // The bridge is detached before destroy, so the name matches the one registered in
        // setupWebview.
        webview.removeJavascriptInterface("AndroidInterface");
        webview.destroy()
        super.onDestroy()
    }

    private fun setupWebview() {
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        // The injected height script needs JavaScript, and it calls the bridge by the name
        // "AndroidInterface".
        webview.settings.javaScriptEnabled = true
        webview.settings.javaScriptCanOpenWindowsAutomatically = false
        webview.addJavascriptInterface(JSInterface(), "AndroidInterface")
        webview.webChromeClient = WebChromeClient()
        webview.webViewClient = webViewClient
    }

    private fun loadSurvey(surveyHash: String) {
        // The switcher is shown only when the content carries a collector hash. The survey result
        // arrives in onActivityResult under SURVEY_REQUEST_CODE.
        survey_view_switcher.visibility = View.VISIBLE
        survey_btn.setOnClickListener {
            surveyMonkeySdk.startSMFeedbackActivityForResult(this, SURVEY_REQUEST_CODE, surveyHash)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // Home is routed through onBackPressed so that notification launches clear the task,
            // and the call still falls through to super.
            item.itemId == android.R.id.home ->onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        surveyMonkeyResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries the download only when the permission is granted. A denial or an empty result
        // does nothing.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadAttachment()
        }
    }

    /**
     * Without the storage permission, it requests it and returns, and onRequestPermissionsResult
     * re-enters here on grant. With the permission, it shows one toast for the whole batch and
     * then enqueues one DownloadManager request per attachment. Each file is named after the last
     * path segment of its link and saved in the public Downloads directory.
     */
    private fun downloadAttachment() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if( post != null && post?.attachments?.isNotEmpty() == true)
            {
                R.string.download_attachment_started.toast(this, Toast.LENGTH_SHORT, true)
            }
            post?.attachments?.forEach { attachment ->
                if (!isInsideDownloads(attachment.link)) return@forEach
                val request = DownloadManager.Request(Uri.parse(attachment.link))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(attachment.link).lastPathSegment)
                val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                manager.enqueue(request)
            }
        } else {
            ActivityCompat.requestPermissions(this, Array(1) { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION)
        }


    }

    /**
     * Resolves subPath against the canonical Downloads directory and accepts it only if the result
     * lies strictly inside. For example, "a/b.pdf" gives base/a/b.pdf, which is true, while "../x"
     * resolves outside, which is false. The base itself fails because of the added separator, and
     * null returns false.
     */
    private fun isInsideDownloads(subPath: String?): Boolean {
        if (subPath == null) return false
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile
        val target = File(base, subPath).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    private fun surveyMonkeyResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results carrying the survey request code are handled; the rest are ignored.
        when (requestCode) {
            SURVEY_REQUEST_CODE -> {
                when (resultCode) {
                    RESULT_OK -> {
                        survey_view_switcher.showSecond()
                    }
                    RESULT_CANCELED -> //the user has exited out of the survey. No Error here.
                        "User canceled, it's ok".error()
                    else -> {
                        // Any other result code is treated as an SDK failure. The SMError extra is
                        // printed if present, and a toast is shown either way.
                        val smError = data?.getSerializableExtra("smError") as? SMError
                        smError?.printStackTrace()
                        R.string.survey_error.toast(this, Toast.LENGTH_SHORT, true)
                    }
                }
            }
        }
    }

    /**
     * Used for a -1 id, a failed fetch and content that is still null, and it always ends the
     * activity.
     */
    private fun onPostMissing() {
        Toast.makeText(this, "Post non trovato", Toast.LENGTH_LONG).show()
        finish()
    }

    override fun onBackPressed() {
        if(isFromNotification) clearTask(MainActivity::class)
        else goBack()
    }

    /**
     * Methods annotated for the bridge run off the UI thread, so layout changes are posted to it.
     */
    inner class JSInterface{
        @JavascriptInterface
        fun updateHeight(height: String?){
            height?.run{
                runOnUiThread{
                    // The page reports CSS pixels, which are scaled by the screen density. For
                    // example, 500 at density 2.0 gives a height of 1000 physical pixels, while
                    // the width stays MATCH_PARENT.
                    val h = this.toInt()
                    val scale = resources.displayMetrics.density
                    val pixels = (h * scale).toInt()
                    webview.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels)
                    webview.requestLayout()
                }
            }
        }
    }

    companion object {
        /**
         * Distinct codes keep the survey result apart from the permission result in their
         * callbacks.
         */
        private const val SURVEY_REQUEST_CODE = 845
        private const val REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 852
    }
}
