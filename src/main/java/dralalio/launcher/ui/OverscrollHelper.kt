package dralalio.launcher.ui

import android.view.View

/**
 * Tracks when the home list is scrolled past its top or bottom: the layout managers report the scroll distance
 * they could not consume, the listener hears when an overscroll starts (at the top or at the bottom) and ends.
 */
class OverscrollHelper(private val view: View) {

    interface OverscrollListener {
        fun onOverscrollChanged(isTop: Boolean)
        fun onOverscrollEnd()
    }

    private var listener: OverscrollListener? = null

    /** 0 none, -1 at the top, 1 at the bottom. */
    private var state = 0

    fun setOverscrollListener(listener: OverscrollListener?) {
        this.listener = listener
    }

    /** A vertical scroll of [requested] px of which [consumed] px moved the list. */
    fun onScrolled(requested: Int, consumed: Int) {
        // A negative remainder is a scroll up past the top. Requested -30 with -10 consumed leaves
        // -20, which means top.
        val left = requested - consumed
        val newState = when {
            left < 0 -> -1
            left > 0 -> 1
            else -> 0
        }
        // The listener hears only changes of state, not every scroll frame.
        if (newState == state) return
        state = newState
        // isTop is true for state -1.
        if (newState == 0) listener?.onOverscrollEnd() else listener?.onOverscrollChanged(newState < 0)
    }

    val isOverscrolled: Boolean get() = state != 0
}
