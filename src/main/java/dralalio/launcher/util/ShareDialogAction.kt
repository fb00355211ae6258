/*
 * Fills an action dialog builder with a message and a share button that sends that message through
 * ShareHelper.
 */
package dralalio.launcher.util

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

internal class ShareDialogAction(
    private val outer: ShowUsageDumpContinuation,
    private val text: String,
    private val title: String,
) : (ActionDialog.Builder) -> Unit {
    /**
     * The two arguments swap roles: text becomes the button text, the share subject and the
     * chooser title, while title becomes the message and the shared body.
     */
    override fun invoke(builder: ActionDialog.Builder) {
        builder.setButtonText(text)
        builder.setMessage(title)
        builder.addButton(R.string.dialog_debug_button_share) { _, _ ->
            // Shares using the launcher component's context, not the dialog's
            ShareHelper.shareText(
                outer.component.context,
                subject = text,
                chooserTitle = text,
                text = title,
            )
        }
    }
}
