/*
 * Plays the changelog animation shortly after an action sheet shows. It launches a coroutine in
 * the dialog's own scope that waits 600 ms, then loads the animation resource into the view's
 * animation view and starts it.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object ChangelogAnimationStarter : Function2<ActionSheetDialog, View, Unit> {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        // Start animation after some delay
        dialog.coroutineScope.launch {
            delay(600)
            view.findViewById<LottieAnimationView>(R.id.animation_view).apply {
                setAnimation(R.raw.new_year_animation)
                playAnimation()
            }
        }
    }
}
