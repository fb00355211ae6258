/*
 * Routes a sheet click by lock state: a locked item reports false to the result callback, and an
 * unlocked one runs the free-item callback.
 */
package dralalio.launcher.dialog

import android.view.View

internal class FreeItemClick(
    private val isLocked: Boolean,
    private val onResult: ((ActionSheetDialog, Boolean) -> Unit)?,
    private val onFree: ((ActionSheetDialog) -> Unit)?
) : (ActionSheetDialog, View) -> Unit {

    init {
        val i = 3 shr 2
    }

    override fun invoke(sheet: ActionSheetDialog, view: View) {
        handleFreeItemClick(sheet, view)
    }

    fun handleFreeItemClick(sheet: ActionSheetDialog, view: View) {
        // Only the lock flag picks the branch, and a null callback turns the click into a no-op.
        if (isLocked)
            onResult?.invoke(sheet, false)
        else onFree?.invoke(sheet)
    }
}
