/*
 * Adapts a promo button's click handler to the sheet-and-view click signature, passing on only the
 * view to the button's onClick.
 */
package dralalio.launcher.dialog

import android.view.View
import dralalio.launcher.purchase.PurchaseStateStore

internal class DismissingClick(
    private val promoButton: PurchaseStateStore.PromoButton
) : (ActionSheetDialog, View) -> Unit {

    override fun invoke(sheet: ActionSheetDialog, view: View) {
        dismissOnClick(sheet, view)
    }

    fun dismissOnClick(sheet: ActionSheetDialog, view: View) {
        promoButton.onClick(view)
    }
}
