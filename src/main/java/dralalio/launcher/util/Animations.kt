package dralalio.launcher.util

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator

/** Activity launch animations and view fades, as [ViewAnimations] makes them. */
object Animations {

    /** Options that reveal the started activity from [view]. */
    fun launchOptions(view: View?): Bundle? = ViewAnimations.makeClipRevealOptions(view)

    /** Options that slide the started activity in from the bottom. */
    fun defaultLaunchOptions(context: Context): Bundle? = ViewAnimations.makeSlideInBottomOptions(context)

    /**
     * Returns the animator so callers can change or add to it before it runs.
     */
    fun fadeIn(view: View): ViewPropertyAnimator = ViewAnimations.fadeIn(view)

    /**
     * Returns the animator so callers can chain an end action.
     */
    fun fadeOut(view: View): ViewPropertyAnimator = ViewAnimations.fadeOut(view)
}
