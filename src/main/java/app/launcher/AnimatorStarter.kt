package app.launcher

import android.animation.Animator

/**
 * A [Runnable] which starts an [Animator] when run.
 *
 * @property animator the animator to start.
 */
internal class AnimatorStarter(private val animator: Animator) : Runnable {
    /**
     * Lets the animator start wherever a Runnable is accepted, such as a posted callback.
     */
    override fun run() {
        animator.start()
    }
}
