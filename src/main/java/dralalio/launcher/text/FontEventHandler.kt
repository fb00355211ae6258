/*
 * Reacts to a font option picked in the chooser. Standard types 1 and 3 open the hybrid-mode setup
 * or an info dialog. Picking the option equal to standardOption does nothing. Other picks run
 * after 300 ms in the component's scope. A standard option sets its font type and restarts, while
 * a history option installs its file only when purchased and otherwise shows a confirm dialog.
 */
package dralalio.launcher.text

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles the selection of a [FontOption] in the font chooser.
 */
internal class FontEventHandler(
    private val manager: FontManager,
    private val component: AppComponent,
    private val standardOption: StandardFontOption
) : (FontOption) -> Unit, FontManager.HybridModeHandler {

    override val fontManager: FontManager get() = manager

    override val fullCoreComponent: AppComponent get() = component

    override fun invoke(option: FontOption) {
        // Font types 1 and 3 open a dialog instead of being applied
        when (option) {
            is StandardFontOption -> when (option.fontType) {
                1 -> {
                    component.dialogManager.show(dialogDsl = HybridModeSetup(this))
                    return
                }

                3 -> {
                    manager.showInfoDialogFor(component)
                    return
                }

                else -> {
                }
            }
            else -> {
            }
        }

        // This check comes after the type 1 and 3 cases, so those still open their dialogs even
        // when they equal standardOption.
        if (standardOption == option) {
            return
        }

        component.launch {
            delay(300)
            when {
                option is StandardFontOption -> {
                    // If that type is already active, require throws inside the launched coroutine
                    // and nothing is applied.
                    require(manager.getFontTypeFor() != option.fontType)
                    manager.applyFontTypeFor(option.fontType)
                    manager.restartAfterFontChangeFor()
                }

                option is FontHistoryOption -> {
                    if (manager.purchaseManager.getPurchaseState().isPurchased()) {
                        manager.installFontFileFor(option.file)
                    } else {
                        manager.showConfirmDialogFor(component)
                    }
                }
            }
        }
    }
}
