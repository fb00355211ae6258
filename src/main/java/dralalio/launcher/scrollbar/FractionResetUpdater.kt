package dralalio.launcher.scrollbar

import android.animation.ValueAnimator

/** Passes the animator's fraction to the controller, turns scrolling off and redraws its view. */
internal class FractionResetUpdater(
    private val animator: ValueAnimator,
    private val controller: ScrollbarController,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Reads the fraction from the stored animator, not from the callback argument.
        controller.animationProgress = animator.animatedFraction
        // Offset animation is turned off on every frame, not only the last.
        controller.animateScrollOffset(false)
        controller.view.invalidate()
    }
}
