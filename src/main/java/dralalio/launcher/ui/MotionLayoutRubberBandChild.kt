package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.constraintlayout.motion.widget.MotionLayout

/**
 * A toolbar (a MotionLayout) over a [RubberBandLayout]'s content: while the content is pulled down past its top,
 * the toolbar moves down with it.
 */
open class MotionLayoutRubberBandChild @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MotionLayout(context, attrs, defStyleAttr) {
    private var rubberBandLayout: RubberBandLayout? = null

    private val followContent = ViewTreeObserver.OnPreDrawListener {
        val content = rubberBandLayout
        // Follows only downward pulls: an upward translation is clamped to 0, and with no layout
        // set the toolbar stays at 0.
        translationY = content?.translationY?.coerceAtLeast(0f) ?: 0f
        // Returning true lets the frame draw.
        true
    }

    fun setRubberBandLayout(layout: RubberBandLayout) {
        // Detached from the previous layout, so only one layout is followed and it isn't listened
        // to twice.
        rubberBandLayout?.viewTreeObserver?.removeOnPreDrawListener(followContent)
        rubberBandLayout = layout
        layout.viewTreeObserver.addOnPreDrawListener(followContent)
    }
}
