/*
 * A labelled badge with an image and a number. Image and label resource ids come from XML
 * attributes, falling back to like-badge defaults. The layout is inflated and filled during
 * construction, and counter updates the number afterwards.
 */
package it.renvetia.abshare.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import it.renvetia.abshare.R

class SocialCounterView(context : Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var srcId = 0
    private var textResId = 0

    /**
     * The setter runs only on assignment, so init writes the initial 0 itself.
     */
    var counter : Int = 0
        set(value) {
            field = value
            this.findViewById<TextView>(R.id.badge_counter).text = counter.toString()
        }

    init {
        // Both default style arguments are 0, so only values from the XML attributes or the theme
        // apply.
        val array = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SocialCounterView, 0, 0
        )

        try {
            srcId = array.getResourceId(R.styleable.SocialCounterView_image, R.drawable.ic_badge_like)
            textResId = array.getResourceId(R.styleable.SocialCounterView_label, R.string.badge_likes_label)

        } finally {
            // Runs in finally, so the TypedArray is released even if reading an attribute throws.
            array.recycle()
        }

        // Must come before the findViewById calls below, which look up children of this layout.
        View.inflate(context, R.layout.view_social_counter, this)

        Glide.with(this).load(srcId).into(findViewById<ImageView>(R.id.badge_img))
        findViewById<TextView>(R.id.badge_label).setText(textResId)
        findViewById<TextView>(R.id.badge_counter).text = counter.toString()
    }
}
