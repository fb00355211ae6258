/*
 * Wraps a tutorial drawable so it can be started and stopped like an animation. Start, stop and
 * the running check are passed on only when the wrapped drawable can animate; otherwise they do
 * nothing and the running check reports false. A callback can be told each time a run of a vector
 * animation ends.
 */
package app.launcher

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * The animation of a tutorial dialog (an animated vector drawable); a plain drawable
 * just stands still.
 */
class TutorialDrawable private constructor(base: Drawable) : DrawableWrapper(base), Animatable {

    override fun start() {
        (drawable as? Animatable)?.start()
    }

    override fun stop() {
        (drawable as? Animatable)?.stop()
    }

    override fun isRunning(): Boolean = (drawable as? Animatable)?.isRunning == true

    // The callback hears when a run of the animation has ended.
    fun addCallback(callback: DrawableCallback) {
        // The callback's onDrawableLoaded receives the drawable at the end of each run, through
        // DrawableCallback.onAnimationEnd.
        drawable?.let { AnimatedVectorDrawableCompat.registerAnimationCallback(it, callback) }
    }

    companion object {
        /**
         * Returns null when the resource cannot be loaded as a drawable.
         */
        fun create(context: Context, @DrawableRes resId: Int): TutorialDrawable? =
            AppCompatResources.getDrawable(context, resId)?.let(::TutorialDrawable)
    }
}

abstract class DrawableCallback : Animatable2Compat.AnimationCallback() {
    abstract fun onDrawableLoaded(loaded: Drawable)

    override fun onAnimationEnd(drawable: Drawable) {
        onDrawableLoaded(drawable)
    }
}
