// Stands in for the kotlin-android-extensions synthetic accessors (the served plugin refuses to run on Kotlin 1.8+).
package kotlinx.android.synthetic.main.fragment_archive

import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.renvetia.abshare.views.swiperefreshlayout.CustomSwipeRefreshLayout
import it.renvetia.abshare.R

// Class.cast keeps the platform type: null once the view is gone, as with the plugin.
val Fragment.archive_root get() = FrameLayout::class.java.cast(view?.findViewById<FrameLayout>(R.id.archive_root))
/**
 * Each access calls findViewById anew; the plugin caches views per fragment.
 */
val Fragment.swipe_refresh_layout get() = CustomSwipeRefreshLayout::class.java.cast(view?.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout))
val Fragment.post_container_rv get() = RecyclerView::class.java.cast(view?.findViewById<RecyclerView>(R.id.post_container_rv))
