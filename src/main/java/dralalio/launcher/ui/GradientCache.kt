package dralalio.launcher.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity

/**
 * Scrim gradients: from a color at one edge ([Gravity.LEFT], RIGHT, TOP or BOTTOM) to transparent, eased over
 * [steps] color stops. Drawables of equal arguments share their constant state.
 */
object GradientCache {

    /**
     * Keyed by color, steps and gravity.
     */
    private val cache = HashMap<Triple<Int, Int, Int>, Drawable.ConstantState>()

    fun getGradientDrawable(color: Int, steps: Int, gravity: Int): Drawable {
        val key = Triple(color, steps, gravity)
        synchronized(cache) {
            // Each caller gets its own mutated copy, so changing one drawable does not reach
            // others built from the same state.
            cache[key]?.let { return it.newDrawable().mutate() }
        }
        // Fewer than 2 stops would leave no gradient, so at least 2 are used.
        val count = maxOf(2, steps)
        // An unsigned shift keeps the alpha in 0..255 even when the color's top bit is set.
        val alpha = color ushr 24
        // Quadratic fall-off. With 3 stops and alpha 200, the stop alphas are 200, 50 and 0.
        val colors = IntArray(count) { i ->
            val fraction = i.toFloat() / (count - 1)
            // ease out: the color falls off fast near its edge
            val eased = (1f - fraction) * (1f - fraction)
            ((alpha * eased).toInt() shl 24) or (color and 0xFFFFFF)
        }
        // LEFT or RIGHT wins over a vertical gravity. Anything else but BOTTOM fades from the top.
        val orientation = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> GradientDrawable.Orientation.LEFT_RIGHT
            Gravity.RIGHT -> GradientDrawable.Orientation.RIGHT_LEFT
            else -> if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) {
                GradientDrawable.Orientation.BOTTOM_TOP
            } else {
                GradientDrawable.Orientation.TOP_BOTTOM
            }
        }
        val drawable = GradientDrawable(orientation, colors)
        // Built outside the lock; if two threads miss at once, the later state stored is kept.
        synchronized(cache) {
            drawable.constantState?.let { cache[key] = it }
        }
        return drawable
    }
}
