/*
 * Starts transitions that animate a view group's next layout change, using the default auto
 * transition unless another is given.
 */
package app.launcher

import android.view.View
import android.view.ViewGroup
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager

object Transitions {
    // Animates the next layout change of the view's parent.
    fun begin(view: View) {
        (view.parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
    }

    /**
     * Only changes made before the next frame are animated.
     */
    fun beginDelayedTransition(view: ViewGroup, transition: Transition = AutoTransition()) {
        TransitionManager.beginDelayedTransition(view, transition)
    }
}
