package dralalio.launcher.ui

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity

/** Scrims: gradients of a color that fade out smoothly (eased, in [steps] stops) away from an edge. */
object GradientDrawables {

    fun getGradientDrawable(color: Int, steps: Int, gravity: Int): Drawable {
        // At least 2 stops, so there are always a start and an end color.
        val count = steps.coerceAtLeast(2)
        val alpha = Color.alpha(color)
        // Cubic fall-off. With 3 stops and alpha 200, the stop alphas are 200, 25 and 0.
        val colors = IntArray(count) { i ->
            val fraction = i / (count - 1f)
            // An eased fade avoids the visible band of a linear gradient
            val opacity = Math.pow(1.0 - fraction, 3.0).toFloat()
            Color.argb((alpha * opacity).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }
        // BOTTOM wins over LEFT or RIGHT. With no edge given, the fade starts at the top.
        val orientation = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> GradientDrawable.Orientation.BOTTOM_TOP
            else -> when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.LEFT -> GradientDrawable.Orientation.LEFT_RIGHT
                Gravity.RIGHT -> GradientDrawable.Orientation.RIGHT_LEFT
                else -> GradientDrawable.Orientation.TOP_BOTTOM
            }
        }
        // Not cached: every call builds a new drawable.
        return GradientDrawable(orientation, colors)
    }
}
