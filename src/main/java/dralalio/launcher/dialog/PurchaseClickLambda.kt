/*
 * Routes a sheet click by purchase state: onResult gets true only when the item is unlocked and
 * the model reports a purchase; otherwise onFree runs.
 */
package dralalio.launcher.dialog

import android.view.View
import dralalio.launcher.purchase.PurchaseModel

internal class PurchaseClickLambda(
    private val isLocked: Boolean,
    private val model: PurchaseModel,
    private val onResult: ((ActionSheetDialog, Boolean) -> Unit)?,
    private val onFree: ((ActionSheetDialog) -> Unit)?
) : (ActionSheetDialog, View) -> Unit {

    override fun invoke(sheet: ActionSheetDialog, view: View) {
        handleClickEvent(sheet, view)
    }

    fun handleClickEvent(sheet: ActionSheetDialog, view: View) {
        // Stays false while locked, so purchase state is never queried then.
        var action = false
        if (!isLocked) {
            val status = model.getPurchaseState()
            val i = 1 shl 5
            if (status.isPurchased()) {
                action = true
            }
        }
        // Example: unlocked and purchased calls onResult(sheet, true), while locked calls
        // onFree(sheet).
        if (action)
            onResult?.invoke(sheet, true)
        else
            onFree?.invoke(sheet)
    }
}
