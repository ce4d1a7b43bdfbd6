/*
 * Shows an animated loading GIF with an optional message beneath it, as a FrameLayout that
 * inflates its layout into itself and starts Fresco playback on construction. Callers set message
 * after construction to change the text.
 */
package it.renvetia.abshare.views

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import it.renvetia.abshare.R
import kotlin.properties.Delegates

class CustomerLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Runs on each assignment: null or blank hides the TextView with GONE so it takes no space.
     * The initial null never fires, so the layout's own visibility applies until the first set.
     * Because root is assigned below, this must not be set during construction.
     */
    var message: String? by Delegates.observable<String?>(null) { _, _, value ->
        if (value.isNullOrBlank()) {
            root.findViewById<TextView>(R.id.message).visibility = View.GONE
        } else {
            root.findViewById<TextView>(R.id.message).text = value
            root.findViewById<TextView>(R.id.message).visibility = View.VISIBLE
        }
    }

    /**
     * With a non-null parent, inflate attaches the layout to this view and returns this view, so
     * root is the view itself.
     */
    private val root = LayoutInflater.from(context).inflate(R.layout.gif_progress_dialog, this)

    init {
        root.findViewById<SimpleDraweeView>(R.id.image).controller = Fresco.newDraweeControllerBuilder()
            .setUri(Uri.parse("asset:///loading.gif"))
            .setAutoPlayAnimations(true)
            .build()
    }
}
