package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

/** Fills the dialog that explains a permission and asks for it again. */
class PermissionRationaleLambda(
    val manager: PermissionManager,
    val permission: String,
    private val messageRes: Int
) : (ActionDialog.Builder) -> Unit {

    override fun invoke(builder: ActionDialog.Builder) {
        builder.setMessage(messageRes)
        builder.setPrimaryAction(R.string.button_grant_permission, DeniedDialogHandler(this))
        // Pressing the grant button does not close the dialog by itself.
        builder.setAutoDismiss(false)
    }
}
