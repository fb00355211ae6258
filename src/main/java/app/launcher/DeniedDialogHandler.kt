/*
 * Dialog button action that asks the manager for the rationale's permission again inside the
 * dialog's coroutine scope. It dismisses the dialog once that request resolves.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog
import kotlinx.coroutines.launch

internal class DeniedDialogHandler(
    private val rationale: PermissionRationaleLambda
) : (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        dialog.coroutineScope.launch {
            when (rationale.manager.requestPermission(rationale.permission)) {
                // Only a forever-denied result opens app settings. A grant or a single denial just
                // closes the dialog.
                PermissionState.DENIED_FOREVER -> rationale.manager.openAppSettingsFrom()
                else -> {}
            }
            dialog.dismiss()
        }
    }
}
