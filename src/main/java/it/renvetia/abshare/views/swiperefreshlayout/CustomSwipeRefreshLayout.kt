/*
 * SwipeRefreshLayout with plainly named calls to show or hide its spinner from code.
 */
package it.renvetia.abshare.views.swiperefreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull to refresh; [startRefresh] and [refreshComplete] show and hide the spinner without calling the listener.
 */
class CustomSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        SwipeRefreshLayout(context, attrs) {

    /**
     * A subtype of the base listener, so implementations can be passed to setOnRefreshListener.
     */
    interface OnRefreshListener : SwipeRefreshLayout.OnRefreshListener

    fun startRefresh() {
        isRefreshing = true
    }

    fun refreshComplete() {
        isRefreshing = false
    }
}
