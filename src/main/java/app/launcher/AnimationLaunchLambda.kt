/*
 * Waits 600 ms in the dialog's coroutine scope, then loads a fixed Lottie animation into the
 * view's animation_view and plays it.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AnimationLaunchLambda: (ActionSheetDialog, View) -> Unit {
    /**
     * Being a (ActionSheetDialog, View) -> Unit, this object can be passed wherever such a
     * callback is expected, and calling it only forwards to launchAnimation.
     */
    override fun invoke(dialog: ActionSheetDialog, view: View) = launchAnimation(dialog, view)

    fun launchAnimation(dialog: ActionSheetDialog, view: View) {
        dialog.coroutineScope.launch {
            // Let the dialog settle before starting the animation
            delay(600)
            view.findViewById<LottieAnimationView>(R.id.animation_view).apply {
                setAnimation(R.raw.weather_update_2)
                playAnimation()
            }
        }
    }
}
