// Stand-in for the elyeproj LoaderImageView: an ImageView for images loaded later
package com.elyeproj.loaderviewlibrary

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Draws no loading placeholder, unlike the library's view.
 */
class LoaderImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
