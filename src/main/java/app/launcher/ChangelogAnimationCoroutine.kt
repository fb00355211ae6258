/*
 * After a short pause, tints and plays a Lottie animation inside a view shown by an action sheet
 * dialog. The work runs on the dialog's coroutine scope, so it is tied to that scope.
 */
package app.launcher

import android.graphics.ColorFilter
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.SimpleLottieValueCallback
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ChangelogAnimationCoroutine : (ActionSheetDialog, View) -> Unit {
    override fun invoke(vs: ActionSheetDialog, view: View) {
        vs.coroutineScope.launch {
            // Waits 600 ms before touching the view; delay suspends without blocking the thread.
            delay(600)

            val animationView: LottieAnimationView = view.findViewById(R.id.animation_view)

            val colorFilter = SimpleColorFilter(
                vs.context.resolveColor(R.attr.onBackgroundColor))
            // The callback returns the same filter on every frame.
            val colorFilterCallback =
                SimpleLottieValueCallback<ColorFilter> { colorFilter }
            // Tint every layer of the animation with the background-contrast color
            animationView.addValueCallback(KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                colorFilterCallback)

            // The value callback is registered before the animation is loaded and played.
            animationView.setAnimation(R.raw.release_animation)
            animationView.playAnimation()
        }
    }
}
