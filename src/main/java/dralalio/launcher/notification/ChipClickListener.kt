/*
 * Clicking a quick-reply chip hands the chip's current label, together with the stored
 * QuickReplyAction, to the launcher toolbar controller's showMessage, so the toolbar reacts to
 * whichever reply the user tapped.
 */
package dralalio.launcher.notification

import android.content.res.ColorStateList
import android.view.View
import dralalio.launcher.core.AppComponent
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

internal class ChipClickListener(
    private val chip: Chip,
    text: CharSequence?,
    radius: Float,
    group: ChipGroup?,
    backgroundTintList: ColorStateList?,
    launcher: AppComponent,
    action: QuickReplyAction
) :
    View.OnClickListener {
    private val launcher: AppComponent
    private val action: QuickReplyAction
    override fun onClick(v: View) {
        // The label is read from the chip at click time, so whatever text the chip shows when
        // tapped is what gets passed on.
        launcher.toolbarController.showMessage(action, chip.text)
    }

    init {
        this.launcher = launcher
        this.action = action
    }
}
