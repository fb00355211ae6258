/*
 * Configures the hybrid-mode dialog. The primary action is gated by the purchase manager and
 * seeded with the current hybrid state, and toggling it writes the new value back to the font
 * manager.
 */
package dralalio.launcher.text

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

internal class HybridModeSetup(
    private val handler: FontManager.HybridModeHandler
): (ActionDialog.Builder) -> Unit {
    override
    fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.font_hybrid_mode)
        builder.setSubtext(R.string.font_hybrid_summary_mode)
        builder.primaryAction(
            handler.fullCoreComponent.purchaseManager,
            handler.fontManager.isHybridModeEnabledFor
        ) { _, enabled ->
            handler.fontManager.setHybridModeEnabled(enabled)
        }
        // The checked value is ignored, so any change reruns onFontOptionSelected.
        builder.setCheckedAction { _, _ ->
            handler.fontManager.onFontOptionSelected(handler.fullCoreComponent)
        }
    }
}
