/*
 * Collects reusable animation helpers: shared interpolators, view animators for fades, zooms and
 * circular reveals, activity-options bundles for launch transitions, and a batch that waits on
 * several spring animations. Most helpers return the animator instead of waiting on it, so callers
 * can add listeners or further settings. ShareHelper uses the bundle makers in its startActivity
 * calls, and the interpolator instances are shared by every call.
 */
package dralalio.launcher.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import dralalio.launcher.R
import kotlin.math.hypot

object ViewAnimations {
    val accelerateInterpolator = AccelerateInterpolator()

    val fastOutSlowInInterpolator = FastOutSlowInInterpolator()

    val linearOutSlowInInterpolator = LinearOutSlowInInterpolator()

    /**
     * Lets a spring animation read and write a view's elevation through FloatPropertyCompat.
     */
    val elevationProperty = object : FloatPropertyCompat<View>("elevation") {
        override fun getValue(view: View) = view.elevation

        override fun setValue(view: View, elevation: Float) {
            view.setElevation(elevation)
        }
    }

    /**
     * Returns a clip-reveal bundle for the largest square centred in the view's measured size,
     * e.g. 300x100 gives a 100x100 square starting at x=100, y=0; a view not yet measured gives a
     * zero-size square.
     */
    private fun buildSquareClipOptions(view: View?): Bundle? {
        if (view == null) return null

        val width = view.measuredWidth
        val height = view.measuredHeight

        // Create a square bounds animation
        return if (width >= height) {
            ActivityOptionsCompat.makeClipRevealAnimation(view,
                ((width - height) / 2f).toInt(),
                0,
                height,
                height)
        } else {
            ActivityOptionsCompat.makeClipRevealAnimation(view,
                0,
                ((height - width) / 2f).toInt(),
                width,
                width)
        }.toBundle()
    }

    /**
     * The start offset is 30% of the current height, e.g. a 400 px view starts 120 px lower; at
     * height 0, before layout, only the alpha changes.
     */
    fun fadeInSlideUp(root: View, duration: Long = 1000L): ViewPropertyAnimator {
        root.translationY = root.height * 0.3f
        root.alpha = 0f
        return root.animate()
            .alpha(1f)
            .translationY(0f)
            .setInterpolator(fastOutSlowInInterpolator)
            .setDuration(duration)
    }

    /** Fades [root] in while it grows from the point ([pivotX], [pivotY]) of it, e.g. the tapped item. */
    fun fadeInSlideUp(root: View, pivotX: Int, pivotY: Int): Animator {
        // Pivots are in the view's own coordinates, so scaling from 0.8 to 1 appears to grow out
        // of that point.
        root.pivotX = pivotX.toFloat()
        root.pivotY = pivotY.toFloat()
        return ObjectAnimator.ofPropertyValuesHolder(
            root,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1f)
        ).apply { interpolator = fastOutSlowInInterpolator }
    }

    fun fadeOut(root: View): ViewPropertyAnimator = fadeOut(root, 250L)

    fun fadeOut(root: View, duration: Long): ViewPropertyAnimator {
        return root.animate()
            .alpha(0f)
            .setInterpolator(linearOutSlowInInterpolator)
            .setDuration(duration)
    }

    /**
     * Only end values are set, so it animates from whatever scale and alpha the view holds; the
     * caller sets the smaller start values beforehand.
     */
    fun scaleUpFadeIn(root: View): ViewPropertyAnimator =
        root.animate().scaleY(1f).scaleX(1f).alpha(1f)
            .setInterpolator(fastOutSlowInInterpolator)
            .setDuration(300)

    fun zoomOut(view: View): ViewPropertyAnimator {
        return view.animate()
                .alpha(0f)
                .scaleY(0.9f)
                .scaleX(0.9f)
                .setInterpolator(linearOutSlowInInterpolator)
                .setDuration(100)
    }

    fun fadeInOnLayout(root: View) {
        root.alpha = 0f
        // Only a view laid out with no layout pending has a final height for the 30% offset;
        // otherwise the fade-in waits for the next layout change.
        if (ViewCompat.isLaidOut(root) && !root.isLayoutRequested) {
            fadeInSlideUp(root, 1000L)
        } else {
            root.addOnLayoutChangeListener(FadeInOnLayoutChangeListener(root))
        }
    }

    fun circularReveal(v: View,
                       x: Int,
                       y: Int,
                       reverse: Boolean = false): Animator {
        return v.run {
            // The radius is the distance from (x, y) to the farthest corner so the circle covers
            // the whole view, e.g. a 100x200 view with (20, 50) has corners at about 54, 94, 151
            // and 170, so 170.
            val startRadius = kotlin.run {
                val dX = (x - width).toDouble()
                val dY = (y - height).toDouble()
                val dX2 = x.toDouble()
                val dY2 = y.toDouble()
                val distances = arrayOf(
                    hypot(dX2, dY2),
                    hypot(dX, dY2),
                    hypot(dX2, dY),
                    hypot(dX, dY)
                )
                distances.maxOrNull()
            }?.toFloat() ?: 0f
            // reverse swaps the radii, shrinking the circle from full size to nothing instead of
            // growing it.
            val endRadius = if (reverse) 0f else startRadius
            val initRadius = if (reverse) startRadius else 0f
            ViewAnimationUtils.createCircularReveal(this, x, y, initRadius, endRadius)
        }
    }

    fun makeSlideInBottomOptions(context: Context) =
            ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.slide_out_top).toBundle()

    fun fadeIn(view: View, duration: Long = 300L) : ViewPropertyAnimator {
        return view.animate()
                .alpha(1f)
                .setInterpolator(fastOutSlowInInterpolator)
                .setDuration(duration)
    }

    fun makeClipRevealOptions(view: View?): Bundle? {
        // A null view gives null, letting callers fall back to another bundle with the elvis
        // operator.
        return view?.let(::buildSquareClipOptions)
    }

    fun fadeInLong(view: View): ViewPropertyAnimator {
        return fadeIn(view, 1000L)
    }

    fun awaitAnimations(onComplete: (success: Boolean) -> Unit, vararg animations: SpringAnimation) = AnimationBatch(onComplete, *animations)

    class AnimationBatch {
        private val pending: ArrayList<DynamicAnimation.OnAnimationEndListener>
        private var anyCompleted = false

        // Each spring gets its own end listener tracked in pending; with no animations passed,
        // pending stays empty and onComplete is never called.
        constructor(onComplete: (Boolean) -> Unit, vararg anims: SpringAnimation) {
            pending = ArrayList(anims.size)

            // onComplete runs once every animation has ended
            anims.forEach { anim ->
                object : DynamicAnimation.OnAnimationEndListener {
                    override fun onAnimationEnd(animation: DynamicAnimation<*>?, success: Boolean,
                                                velocity: Float, finalValue: Float) {
                        // Detaching means a later restart of the same spring doesn't call this
                        // listener again.
                        animation?.removeEndListener(this)
                        // The value passed to onComplete is the OR of the boolean each end
                        // callback delivered, so one true is enough.
                        anyCompleted = success or anyCompleted
                        pending.remove(this)
                        if (pending.isEmpty()) {
                            onComplete(anyCompleted)
                        }
                    }
                }.apply {
                    anim.addEndListener(this)
                    pending.add(this)
                }
            }

        }
    }
}
