package app.launcher

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import java.util.WeakHashMap

/** The spring animations of views are androidx.dynamicanimation's. */
typealias SpringAnimator = SpringAnimation

typealias SpringConfig = SpringForce

// The spring of a view's property. Kotlin does not infer the type argument of SpringAnimation's generic
// constructor when it is called through the alias, so view springs are made here.
fun <T : View> SpringAnimator(view: T, property: FloatPropertyCompat<View>): SpringAnimation =
    SpringAnimation(view as View, property)

fun <T : View> SpringAnimator(view: T, property: FloatPropertyCompat<View>, finalPosition: Float): SpringAnimation =
    SpringAnimation(view as View, property, finalPosition)

/** The view properties the springs animate. */
object AnimationBase {
    val ALPHA: DynamicAnimation.ViewProperty = DynamicAnimation.ALPHA
    val SCALE_X: DynamicAnimation.ViewProperty = DynamicAnimation.SCALE_X
    val SCALE_Y: DynamicAnimation.ViewProperty = DynamicAnimation.SCALE_Y
    val TRANSLATION_X: DynamicAnimation.ViewProperty = DynamicAnimation.TRANSLATION_X

    /** The vertical offset of a card. */
    val TRANSLATION: DynamicAnimation.ViewProperty = DynamicAnimation.TRANSLATION_Y

    /** The position of a drag thumb along its track. */
    val FLOAT_PROPERTY: DynamicAnimation.ViewProperty = DynamicAnimation.TRANSLATION_Y

    /** The sideways nudge that shows a row can be dragged. */
    val TUTORIAL: DynamicAnimation.ViewProperty = DynamicAnimation.TRANSLATION_X

    /** The fade in of the parts of the pro screen. */
    val interpolator: DynamicAnimation.ViewProperty = DynamicAnimation.ALPHA

    /** The fade out of the pro screen's background. */
    val articleInterpolator: DynamicAnimation.ViewProperty = DynamicAnimation.ALPHA
}

/** The damping ratio of the spring. */
var SpringForce.damping: Float
    get() = dampingRatio
    set(value) {
        dampingRatio = value
    }

private val startValues = WeakHashMap<SpringAnimation, Float>()

/** The value the spring starts from. */
var SpringAnimation.value: Float
    get() = startValues[this] ?: 0f
    set(value) {
        startValues[this] = value
        setStartValue(value)
    }

/** The value the spring moves to; setting it starts the animation. */
var SpringAnimation.target: Float
    get() = spring?.finalPosition ?: 0f
    set(value) {
        animateToFinalPosition(value)
    }

fun SpringAnimation.setVelocity(velocity: Float): SpringAnimation = setStartVelocity(velocity)

fun SpringAnimation.applyConfig(config: SpringForce): SpringAnimation = setSpring(config)
