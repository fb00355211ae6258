package app.launcher

import android.content.Context
import android.content.res.TypedArray
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.dynamicanimation.animation.SpringAnimation
import dralalio.launcher.util.ViewAnimations

/** Reads the theme's values of [attrs], then recycles them. */
fun Context.withStyledAttributes(attrs: IntArray, block: (TypedArray) -> Unit) =
    AttributeUtils.withStyledAttributes(this, attrs, block)

/** A dimension resource in whole pixels. */
fun Context.resolveDimension(res: Int): Int = resources.getDimensionPixelSize(res)

/** Waits until the view property animation has ended. */
suspend fun ViewPropertyAnimator.await() = awaitAnimatorEnd()

/** Waits until the spring has come to rest. */
suspend fun SpringAnimation.awaitAnimatorStop() = awaitAnimatorEnd()

/** Fades the view in and waits for the end of the fade. */
suspend fun awaitFadeIn(view: View) = ViewAnimations.fadeIn(view).awaitAnimatorEnd()
