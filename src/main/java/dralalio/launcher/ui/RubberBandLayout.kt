package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/**
 * A layout whose content follows an overscroll with resistance (a rubber band) and springs back.
 * [overscroll] is the distance dragged past the edge; the content moves by a damped part of it.
 */
open class RubberBandLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Springs the translation without bouncing. Its target is moved by animateToFinalPosition.
     */
    private val spring = SpringAnimation(this, DynamicAnimation.TRANSLATION_Y).setSpring(
        SpringForce(0f).setStiffness(SpringForce.STIFFNESS_MEDIUM).setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
    )

    /** The distance dragged past the edge. */
    var overscroll: Float = 0f
        private set

    /** Follows an overscroll of [distance] at once. */
    fun setOverscroll(distance: Float) {
        // Cancelled so a running spring doesn't override the finger position.
        spring.cancel()
        overscroll = distance
        translationY = damped(distance)
    }

    /** Springs to the overscroll [distance] (0: back in place). */
    fun animateOverscroll(distance: Float) {
        overscroll = distance
        spring.animateToFinalPosition(damped(distance))
    }

    private fun damped(distance: Float): Float {
        // Before layout the height is 0, so the screen height is used. With limit 1000 px and
        // RESISTANCE 2, a distance of 500 moves 250 and 1000 moves 333. No distance reaches limit
        // / RESISTANCE (500).
        val limit = height.takeIf { it > 0 }?.toFloat() ?: (resources.displayMetrics.heightPixels.toFloat())
        // The further the drag, the less the content follows
        return limit * distance / (limit + Math.abs(distance) * RESISTANCE)
    }

    private companion object {
        const val RESISTANCE = 2f
    }
}
