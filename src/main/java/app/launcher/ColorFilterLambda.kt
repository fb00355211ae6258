/*
 * Waits 600 ms in the dialog's coroutine scope, then tints the view's animation_view with the
 * color resolved for onBackgroundColor and plays a fixed Lottie animation. Like its sibling,
 * invoking the object only forwards to launchAnimation.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ColorFilterLambda: (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) = launchAnimation(dialog, view)

    fun launchAnimation(dialog: ActionSheetDialog, view: View) {
        dialog.coroutineScope.launch {
            // Let the dialog settle before starting the animation
            delay(600)
            view.findViewById<LottieAnimationView>(R.id.animation_view).apply {
                // Tint every layer of the animation with the theme's foreground color
                val colorFilter = SimpleColorFilter(dialog.controller.resolveColor(R.attr.onBackgroundColor))
                // The "**" key path matches every layer, and the callback returns the same filter
                // object on each call instead of building a new one.
                addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { colorFilter }
                setAnimation(R.raw.new_font_animation)
                playAnimation()
            }
        }
    }
}
