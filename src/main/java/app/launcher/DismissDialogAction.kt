/*
 * Stateless dialog button action that only dismisses the dialog and ignores the clicked view.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

internal object DismissDialogAction : (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        dialog.dismiss()
    }
}
