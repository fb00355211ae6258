package dralalio.launcher.util

import android.view.animation.Animation

/**
 * An [Animation.AnimationListener] whose callbacks do nothing, so that callers override only the ones they need.
 */
open class AnimationListenerAdapter : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    /**
     * Left empty: an animation that ends needs no handling unless overridden.
     */
    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
