/*
 * Shows a CustomerProgressDialog when a page starts loading and closes it when loading finishes. A
 * 15-second timer closes it anyway if no finish arrives.
 */
package it.renvetia.abshare.views

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.webkit.WebView
import android.webkit.WebViewClient

open class CustomerWebViewClient : WebViewClient() {

    private var pd : CustomerProgressDialog? = null
    private val handler = Handler()

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        showSpinner(view?.context)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        dismissLoading()
    }

    fun onPause() {
        handler.removeCallbacksAndMessages(null)
        dismissLoading()
    }

    fun showSpinner(context : Context?) {
        // Each page start cancels the previous timer and posts a fresh 15 s one. The timer is
        // posted even when the context is null.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            dismissLoading()
        }, 15000)

        // Only one dialog exists at a time; repeated starts reuse it until dismissLoading clears
        // pd.
        if (context != null && pd == null) {
            pd = CustomerProgressDialog.show(context)
        }
    }

    private fun dismissLoading() {
        // The dialog's onPause closes it at once, skipping its minimum display time.
        pd?.onPause()
        pd = null
    }
}
