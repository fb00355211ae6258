package dralalio.launcher.util

import android.view.View

/**
 * Waits for the first layout of [root] and then fades it in (see [ViewAnimations.fadeInOnLayout]).
 */
class FadeInOnLayoutChangeListener(private val root: View) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed first, so later layouts don't fade again. The view faded is root, not v, over
        // 1000 ms.
        v.removeOnLayoutChangeListener(this)
        ViewAnimations.fadeInSlideUp(root, 1000L)
    }
}
