/*
 * Builds a font-choice dialog by configuring an ActionDialog.Builder: a header animated in the
 * sheet's scope, a message, and purchase-dependent actions. When unlocked, applying sets font type
 * 3 and restarts; otherwise a secondary action built from the purchase manager is shown instead.
 */
package dralalio.launcher.text

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FontDialogBuilder(
    private val fontManager: FontManager,
    private val launcherComponent: AppComponent
) : (
    @JvmSuppressWildcards ActionDialog.Builder
) -> Unit {
    override fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.font_family_niagara_pro)
        builder.setCancelable()
        builder.setContentView(R.layout.font_niagara_pro_dialog_content) { sheet, view ->
            val headerTextView = view.findViewById<TextView>(R.id.header_text_view)
            val headerAnimation = ViewAnimations.fastOutSlowInInterpolator
            headerTextView.typeface = fontManager.getRegularTypefaceFor(fontManager)
            // Hidden until the header animation brings it in
            headerTextView.alpha = 0f

            // The animation runs in the sheet's own scope, not the component's.
            sheet.scope.launch {
                fontManager.animateHeader(sheet, headerTextView, headerAnimation)
            }
        }

        builder.setMessage(R.string.font_niagara_neo_summary)
        if (launcherComponent.purchaseManager.getPurchaseState().isUnlocked()) {
            builder.setPrimaryAction(R.string.font_apply) { sheet, view ->
                if (fontManager.typeFor(fontManager) != 3) {
                    launcherComponent.launch {
                        // Apply then restart run in order after a 300 ms delay, in the component's
                        // scope.
                        delay(300L)
                        fontManager.applyFontTypeFor(fontManager, 3)
                        fontManager.restartAfterFontChangeFor(fontManager)
                    }
                }
            }
        } else {
            builder.setSecondaryAction(launcherComponent.purchaseManager)
        }
        builder.setCancelButton { sheet, view -> fontManager.onFontOptionSelected(launcherComponent) }
        // Only unchecking calls the same handler as cancel; checking does nothing.
        builder.setCheckedAction { sheet, checked ->
            if (!checked) fontManager.onFontOptionSelected(launcherComponent)
        }
    }
}
