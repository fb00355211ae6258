/*
 * Fills an action dialog builder for the case where root access was denied for locking the screen.
 * Its help button runs a singleton action that opens a help article in a custom tab.
 */
package dralalio.launcher.lock_screen

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.LinkOpener

internal object RootAccessDeniedDialogAction : (ActionDialog.Builder) -> Unit {
  override fun invoke(builder: ActionDialog.Builder) {
    builder.setTitle(R.string.root_access_denied)
    builder.setMessage(R.string.root_access_denied_lock_screen_text)
    builder.setPositiveAction(
      text = R.string.button_help,
      action = OpenLockScreenHelpAction,
    )
  }

  private object OpenLockScreenHelpAction : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
      // Takes the context from the dialog passed in, so the singleton action stores no Context of
      // its own.
      LinkOpener.openCustomTab(
        context = dialog.context,
        url = "https://help.app.example/article/73-lock-screen-on-older-android-versions",
      )
    }
  }
}
