package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

/**
 * A [FrameLayout] whose scrolling child can be dragged past its top or bottom edge: the layout then
 * follows the finger with growing resistance, and once the drag reached [dismissDistance] when the
 * finger is lifted its [DragListener]s are told to dismiss; otherwise it springs back into place.
 */
class ElasticDragDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface DragListener {
        /**
         * Called while the layout is dragged: the elastic offsets are the layout's translation,
         * the raw offsets the distance the finger travelled beyond the scroll edge (pixels).
         */
        fun onDrag(elasticOffsetX: Float, elasticOffsetY: Float, rawOffsetX: Float, rawOffsetY: Float)

        /** Called when the layout was dragged far enough to be dismissed. */
        fun onDismissed()
    }

    /**
     * Holds no duplicates: addListener skips a listener already present.
     */
    private val listeners = ArrayList<DragListener>()

    /** Drag distance (pixels) past the scroll edge that dismisses the layout. */
    private val dismissDistance = 112f * resources.displayMetrics.density

    /** How far, as a share of [dismissDistance], the layout follows the finger at most. */
    private val dragElasticity = 0.8f

    private var dismissEnabled = true

    /** Distance the finger travelled past the scroll edge; positive downwards. */
    private var rawDrag = 0f

    fun addListener(listener: DragListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: DragListener) {
        listeners.remove(listener)
    }

    fun setDismissEnabled(enabled: Boolean) {
        dismissEnabled = enabled
        // Disabling mid-drag springs the layout back rather than leaving it offset.
        if (!enabled && rawDrag != 0f) {
            settle()
        }
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        // Takes only vertical nested scrolls, and none while dismissing is disabled. Refusing here
        // means none of the nested callbacks below run for that scroll.
        return dismissEnabled && (nestedScrollAxes and View.SCROLL_AXIS_VERTICAL) != 0
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // While dragged out, a scroll back towards the edge first takes the layout back
        if ((rawDrag > 0f && dy > 0) || (rawDrag < 0f && dy < 0)) {
            // Takes at most the current drag, so the layout never crosses to the other side. With
            // rawDrag 30 and dy 50, it takes back 30 and the child scrolls the other 20.
            val taken = if (abs(dy) > abs(rawDrag)) -rawDrag else -dy.toFloat()
            consumed[1] = -taken.toInt()
            drag(taken)
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        if (dyUnconsumed != 0) {
            // Sign flipped so that pulling past the top (negative unconsumed dy) makes rawDrag
            // positive.
            drag(-dyUnconsumed.toFloat())
        }
    }

    override fun onStopNestedScroll(child: View) {
        // Nothing was dragged, so there is nothing to settle or dismiss.
        if (rawDrag == 0f) {
            return
        }
        if (dismissEnabled && abs(rawDrag) >= dismissDistance) {
            // Iterates a copy, so a listener may remove itself while being called.
            for (listener in ArrayList(listeners)) {
                listener.onDismissed()
            }
        } else {
            settle()
        }
    }

    private fun drag(distance: Float) {
        rawDrag += distance
        // Grows quickly at first and never exceeds dragElasticity * dismissDistance
        val elastic = rawDrag.sign * dismissDistance * dragElasticity *
                (1f - exp(-abs(rawDrag) / dismissDistance))
        // With dismissDistance 224 px (density 2), a drag of 224 px moves the layout 0.8 * 224 *
        // (1 - e^-1) ≈ 113 px.
        translationY = elastic
        for (listener in ArrayList(listeners)) {
            // Horizontal offsets are always 0, because only vertical drags are taken.
            listener.onDrag(0f, elastic, 0f, rawDrag)
        }
    }

    private fun settle() {
        // Reset at once, not when the animation ends, so the next drag counts from the edge.
        rawDrag = 0f
        animate().translationY(0f)
            .setDuration(200L)
            .setInterpolator(DecelerateInterpolator())
            .setUpdateListener {
                for (listener in ArrayList(listeners)) {
                    // Reports the animated translation each frame, with a raw offset of 0.
                    listener.onDrag(0f, translationY, 0f, 0f)
                }
            }
            .start()
    }
}
