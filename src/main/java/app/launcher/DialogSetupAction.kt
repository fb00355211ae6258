/*
 * Configures an ActionDialog builder as an update prompt whose positive action runs
 * DialogStartupAction, plus a cancel button.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

object DialogSetupAction : (ActionDialog.Builder) -> Unit {
    override fun invoke(it: ActionDialog.Builder) {
        it.setTitle(R.string.update_prompt_title)

        it.setPositiveAction(R.string.update_prompt_positive,
            action = DialogStartupAction)
        it.setCancelButton()
    }
}
