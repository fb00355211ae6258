package app.launcher

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import java.util.WeakHashMap

/** The spring animations of views are androidx.dynamicanimation's (the constructor's type parameter is not inferred through an alias). */
fun SpringAnimator(view: View, property: FloatPropertyCompat<View>): SpringAnimation = SpringAnimation(view, property)

/** A spring on a view's property that comes to rest at [finalPosition]. */
fun SpringAnimator(view: View, property: FloatPropertyCompat<View>, finalPosition: Float): SpringAnimation =
    SpringAnimation(view, property, finalPosition)

/**
 * The spring settings (stiffness, damping ratio, final position) are androidx's SpringForce.
 */
typealias SpringConfig = SpringForce

/** A spring on a property of [target] (a view). */
fun <K> SpringAnimator(target: K, property: FloatPropertyCompat<K>): SpringAnimation = SpringAnimation(target, property)

/** A spring on a property of [target] that rests at [finalPosition]. */
fun <K> SpringAnimator(target: K, property: FloatPropertyCompat<K>, finalPosition: Float): SpringAnimation =
    SpringAnimation(target, property, finalPosition)

/** Moves the spring to [value], starting it. */
fun SpringAnimation.setTargetValue(value: Float) = animateToFinalPosition(value)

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

/**
 * The map has weak keys, so a spring's remembered start value is dropped once nothing else holds
 * the spring.
 */
private val startValues = WeakHashMap<SpringAnimation, Float>()

/** The value the spring starts from. */
var SpringAnimation.value: Float
    get() = startValues[this] ?: 0f
    set(value) {
        startValues[this] = value
        // Both steps are needed: the map answers the getter, and setStartValue is what the
        // animation actually starts from.
        setStartValue(value)
    }

/** The value the spring moves to; setting it starts the animation. */
var SpringAnimation.target: Float
    get() = spring?.finalPosition ?: 0f
    set(value) {
        // Sets the final position and starts an idle spring. A running spring turns toward the new
        // value without stopping.
        animateToFinalPosition(value)
    }

/** Moves the spring to [position] from where it is now. */
fun SpringAnimation.animateTo(position: Float) = animateToFinalPosition(position)

/** Stops the spring where it is. */
fun SpringAnimation.reset() = cancel()

/**
 * Returns the animation, so calls can be chained.
 */
fun SpringAnimation.setVelocity(velocity: Float): SpringAnimation = setStartVelocity(velocity)

/**
 * Replaces the whole spring force, including its final position.
 */
fun SpringAnimation.applyConfig(config: SpringForce): SpringAnimation = setSpring(config)
