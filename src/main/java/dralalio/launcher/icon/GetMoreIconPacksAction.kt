/*
 * Fills an action dialog builder with a title, a message and a positive button that runs
 * IconPackSearchAction, then shows the dialog itself.
 */
package dralalio.launcher.icon

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

internal object GetMoreIconPacksAction : (ActionDialog.Builder) -> Unit {
  override fun invoke(builder: ActionDialog.Builder) {
    builder.setTitle(R.string.dialog_title_get_more_icon_packs)
    builder.setMessage(R.string.dialog_no_icon_pack_text)
    builder.setPositiveAction(
      R.string.dialog_no_icon_pack_positive,
      action = IconPackSearchAction,
    )
    builder.show()
  }
}
