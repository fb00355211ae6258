/*
 * Shows two toggle dialogs for widget settings, each with an animated tutorial image above enable
 * and disable buttons. Each public method reads the current state once before showing, uses it to
 * label both buttons, and the primary button applies the opposite state: the clock swap flips a
 * boolean preference, and fill screen passes a mode to the widget factory. The shared private
 * extension fills the dialog content and starts the tutorial animation.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.edit
import app.launcher.DrawableCallback
import app.launcher.TutorialDrawable
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.dialog.ActionDialog

object LauncherShortcuts {

    private fun ActionDialog.Builder.setTutorialContent(@DrawableRes tutorialResId: Int) {
        setContent(R.layout.widget_dialog_content) { _, view ->
            val imageView = view.findViewById<ImageView>(R.id.widget_replace_clock_tutorial_image_view)
            val drawable = TutorialDrawable.create(view.context, tutorialResId)
            imageView.setImageDrawable(drawable)
            // If create returns null, the image view has just been cleared and no animation or
            // callback is set up.
            drawable ?: return@setContent
            drawable.addCallback(object : DrawableCallback() {
                override fun onDrawableLoaded(loaded: Drawable) {
                    // Starts the tutorial drawable again, not the passed one
                    imageView.post { drawable.start() }
                }
            })
            // Posted so the start runs on the view's message queue after this content setup
            // returns.
            imageView.post { drawable.start() }
        }
    }

    fun showReplaceClockDialog(component: CoreComponent) {
        // Read once here and captured by the listener, so pressing the primary button writes the
        // opposite of this value; for example false labels it enable and stores true.
        val clockWithWidgetEnabled = component.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)

        component.dialogManager.show { val dialog = this
            dialog.setTitle(R.string.widget_replace_clock)
            dialog.setTutorialContent(R.drawable.widget_replace_clock_tutorial)
            dialog.setPrimaryAction(
                if (clockWithWidgetEnabled) R.string.button_disable else R.string.button_enable,
                listener = { _, _ ->
                    component.preferences.edit {
                        putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", !clockWithWidgetEnabled)
                    }
                }
            )
            dialog.setNegativeAction(
                if (clockWithWidgetEnabled) R.string.button_keep_enabled else R.string.button_keep_disabled
            )
        }
    }

    fun showFillScreenDialog(component: CoreComponent, widget: ResizableWidgetCell) {
        // In this code alignMode 1 means fill screen is on; any other value counts as off.
        val fillScreenEnabled = widget.alignMode == 1

        component.dialogManager.show { val dialog = this
            dialog.setTitle(R.string.app_options_widget_fill_screen)
            dialog.setTutorialContent(R.drawable.widget_fill_screen_tutorial)
            dialog.setPrimaryAction(
                if (fillScreenEnabled) R.string.button_disable else R.string.button_enable,
                listener = { openDialog, _ ->
                    // 1 turns fill screen on, 0 turns it off
                    val mode = if (!fillScreenEnabled) 1 else 0
                    openDialog.component.widgetFactory.setFillScreenMode(mode)
                }
            )
            // Only a label is set here; no listener is given for the negative button.
            dialog.setNegativeAction(
                if (fillScreenEnabled) R.string.button_keep_enabled else R.string.button_keep_disabled
            )
        }
    }

}
