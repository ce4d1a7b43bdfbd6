/*
 * Shows a full-screen dialog for sharing the open content to LinkedIn. It expects a
 * PublicContentDetailsActivity host and reads the content from that activity's view model. It also
 * calls the host's oauthUtils to post. The share button opens a progress dialog and sends the
 * typed text with the content. Success or failure is reported with a toast. onStart sizes the
 * window to 94% of the screen width, and onPause closes a progress dialog that is still open.
 */
package it.renvetia.abshare.fragments

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import io.reactivex.disposables.CompositeDisposable

import it.renvetia.abshare.R
import it.renvetia.abshare.activities.PublicContentDetailsActivity
import it.renvetia.abshare.views.CustomerProgressDialog

import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.toast

class LinkedinShareDialog : DialogFragment() {

    var pd: CustomerProgressDialog? = null
    var disposables = CompositeDisposable()

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the framework builds the dialog.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.linkedin_share_dialog, container, false)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_close)
            setNavigationOnClickListener {
                dismiss()
            }

            title = "LinkedIn"
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This cast throws if the dialog is hosted by any other activity.
        val act = activity as PublicContentDetailsActivity
        // When the content is null, the preview stays empty and the share button gets no listener,
        // so tapping it does nothing.
        act.viewModel.content?.let { content ->
            Glide.with(requireView().findViewById<ImageView>(R.id.preview_img))
                .load(content.ogImage)
                .apply(RequestOptions().centerCrop())
                .into(requireView().findViewById<ImageView>(R.id.preview_img))

            requireView().findViewById<TextView>(R.id.title_tv).text = content.ogTitle
            requireView().findViewById<TextView>(R.id.link_tv).text = content.link

            requireView().findViewById<AppCompatButton>(R.id.share_btn).setOnClickListener {
                pd = CustomerProgressDialog.show(act, null, getString(R.string.default_loading))

                // The text is read at tap time, so later edits are included.
                val userText = requireView().findViewById<EditText>(R.id.user_text).text.toString()

                act.oauthUtils.share(context,
                    userText,
                    content,
                    {
                        pd?.dismiss()
                        R.string.linkedin_share_done.toast(act, Toast.LENGTH_SHORT, true)
                        // The dialog closes only on success. On error it stays open with the typed
                        // text intact. The share may end after the screen saved its state.
                        dismissAllowingStateLoss()
                    }, {
                        it.error()
                        pd?.dismiss()
                        R.string.error.toast(act, Toast.LENGTH_SHORT, true)
                    })
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (pd != null) {
            if (pd!!.isShowing) {
                pd?.dismissNow()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)

        // The division uses a floating-point 100.0, because an integer 94/100 would be 0. For a
        // 1080 px screen, 1080 × 0.94 = 1015.2, which truncates to 1015.
        val width = (dm.widthPixels * (94/100.0)).toInt()

        // Only the width is fixed. The height wraps the content.
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
