package it.renvetia.abshare.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import it.renvetia.abshare.R

/**
 * Appears only after MIN_DELAY, so fast operations never flash a dialog. The 10 s fallback closes
 * it regardless.
 */
class CustomerProgressDialog(
    context: Context,
    val title : String? = null,
    val message: String? = null
) : Dialog(context, R.style.TransparentDialog) {

    companion object {

        private const val MIN_SHOW_TIME = 500L // ms
        private const val MIN_DELAY = 500L // ms

        fun show(
            context: Context,
            title : String? = null,
            message: String? = null
        ) = CustomerProgressDialog(context, title, message).apply {
            // The dialog is not shown here. A delayed show is posted instead, and calling show()
            // directly would skip that delay.
            showPrivate()
        }
    }

    /**
     * Handler() binds to the looper of the constructing thread, so the dialog must be built on a
     * thread with a looper.
     */
    private val handler = Handler()

    private var mDismissed = false
    private var mPostedShow = false
    /**
     * -1 means the dialog has not become visible yet.
     */
    private var mStartTime: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        val customView = CustomerLoadingView(context).apply {
            // A non-blank title wins over the message. An empty string hides the text view.
            message = title?.takeIf { it.isNotBlank() } ?: this@CustomerProgressDialog.message?.takeIf {it.isNotBlank()} ?: ""
        }
        setContentView(customView)
        setCancelable(false)
        super.onCreate(savedInstanceState)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The safety hide stays posted
        handler.removeCallbacks(mDelayedHide)
        handler.removeCallbacks(mDelayedShow)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks()
    }

    private fun removeCallbacks() {
        handler.removeCallbacks(mDelayedHide)
        handler.removeCallbacks(mDelayedShow)
        handler.removeCallbacks(mSafeHide)
    }

    private fun hidePrivate() {
        synchronized<Unit>(this) {
            // Set before removing callbacks so a show that runs anyway sees the dismissal and
            // stays hidden.
            mDismissed = true
            removeCallbacks()
            mPostedShow = false

            if (isShowing && isActivityRunning() && System.currentTimeMillis() - mStartTime >= MIN_SHOW_TIME) {
                super.dismiss()
            } else {
                val diff: Long = System.currentTimeMillis() - mStartTime
                if (diff < MIN_SHOW_TIME && mStartTime != -1L) {
                    // The progress spinner has not been shown long enough, so postpone the hide.
                    handler.postDelayed(mDelayedHide, MIN_SHOW_TIME - diff)
                } else if (isShowing && isActivityRunning()) {
                    super.dismiss()
                }
            }
        }
    }

    private fun showPrivate() {
        synchronized(this) {
            mStartTime = -1
            mDismissed = false

            handler.removeCallbacks(mDelayedHide)

            // Prevents queuing a second delayed show when showPrivate runs again before the first
            // fires.
            if (!mPostedShow) {
                handler.postDelayed(mDelayedShow, MIN_DELAY)
                mPostedShow = true
            }

            // Ensure we always close after some time.
            handler.postDelayed(mSafeHide, 10000L)
        }
    }

    override fun dismiss() {
        hidePrivate()
    }

    /**
     * Immediately dismisses the dialog. Use [dismiss] if you need the dialog to remain visible
     * for at least a short while.
     */
    fun dismissNow() {
        if (isShowing && isActivityRunning()) {
            super.dismiss()
        }
    }

    /**
     * Cancels all pending callbacks and dismisses the dialog immediately.
     */
    fun onPause() {
        // Passing null clears every pending runnable on this handler, including the safety hide.
        handler.removeCallbacksAndMessages(null)
        dismissNow()
    }

    /**
     * @return Whether the activity that showed this HUD is neither destroyed nor finishing.
     */
    private fun isActivityRunning(): Boolean = ownerActivity == null || !(ownerActivity?.isDestroyed ?: false || ownerActivity?.isFinishing ?: false)

    /**
     * Closes the dialog if it is still showing.
     */
    private val mSafeHide = Runnable {
        if (isShowing && isActivityRunning()) {
            super.dismiss()
        }
    }

    /**
     * Hides the dialog once it has been shown for the minimum time.
     */
    private val mDelayedHide = Runnable {
        mStartTime = -1L
        handler.removeCallbacks(mSafeHide)
        super.dismiss()
    }

    /**
     * Post command that actually show the dialog.
     */
    private val mDelayedShow = Runnable {
        // Cleared first so a later showPrivate can post a new show.
        mPostedShow = false
        if (!mDismissed && isActivityRunning()) {
            mStartTime = System.currentTimeMillis()
            show()
        }
    }
}
