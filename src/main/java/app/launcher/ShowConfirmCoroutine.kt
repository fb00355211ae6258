package app.launcher

import dralalio.launcher.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A coroutine which loads the swipe actions model in the background. If swipe actions are enabled
 * and the model has items, it shows the swipe actions dialog and dismisses the owner dialog;
 * otherwise it shows a dialog explaining swipe actions.
 */
internal class ShowConfirmCoroutine(private val parent: ConfirmDialogs) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sheet removal runs on the IO dispatcher, and the dialog work below resumes on the
        // caller's context once withContext returns.
        val model = withContext(Dispatchers.IO) {
            parent.owner.launcher.sheets.removeSheetViews(
                parent.context, true
            )
        }
        // A null model throws IllegalArgumentException here, so no dialog is ever built without
        // one.
        require(model != null)
        val status = parent.owner.launcher.settings.swipeActions.value
        // Swipe actions must be enabled and the model must have items; otherwise the explanatory
        // dialog is shown instead.
        if (status && model.items.isNotEmpty()) {
            val confirmDialogModel = DialogModel(
                parent.owner.launcher,
                parent.context, model
            )
            parent.owner.launcher.dialogs.showModel(confirmDialogModel, false)
            parent.owner.dismiss()
        } else {
            parent.owner.launcher.context.show {
                title = R.string.app_options_edit_swipe_actions
                checkable()
                message(R.string.app_options_edit_swipe_actions_summary)
                // If enabled, the model had no items, so okay still opens its dialog.
                if (status) {
                    positiveButton(R.string.button_okay) { dialog, _ ->
                        val dialogModel = DialogModel(
                            dialog.launcher,
                            parent.context, model
                        )
                        dialog.launcher.dialogs.showModel(dialogModel, false)
                    }
                } else {
                    settingsCheckbox(parent.owner.launcher.settings)
                }
                cancelButton { dialog, _ ->
                    dialog.launcher.appOptions.open(parent.item)
                }
                // Reopens the app options unless the dialog reports true
                onDismissChanged { dialog, checked ->
                    if (!checked) {
                        dialog.launcher.appOptions.open(parent.item)
                    }
                }
            }
        }
    }
}
