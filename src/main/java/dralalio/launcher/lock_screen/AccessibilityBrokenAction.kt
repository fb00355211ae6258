/*
 * Fills an action dialog builder for a broken accessibility service. The subtitle joins a link
 * message that names the app with a restart hint, and the positive button opens the dontkillmyapp
 * URL in a custom tab. This action never calls show on the builder.
 */
package dralalio.launcher.lock_screen

import android.content.Context
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.notification.NotificationDialogFactory
import dralalio.launcher.util.LinkOpener

internal class AccessibilityBrokenAction(
  private val context: Context,
) : (ActionDialog.Builder) -> Unit {
  override fun invoke(builder: ActionDialog.Builder) {
    builder.setTitle(R.string.accessibility_service_broken_title)
    val dontKillMyApp = NotificationDialogFactory.DontKillMyAppUrl.url()
    val appName = context.getString(R.string.app_name_untranslated)
    // The restart hint is appended on a new line in parentheses after the link text.
    val text = context.run {
      getString(
        R.string.dialog_notifications_broken_text_link,
        "dontkillmyapp.com",
        appName,
      ) + "\n(${getString(R.string.dialog_notifications_broken_text_restart)})"
    }
    builder.setSubtitle(text)

    // Captures context and dontKillMyApp from the enclosing invoke, so the URL is resolved once
    // per invoke call.
    class OpenNotificationSettingsAction : (ActionSheetDialog, View) -> Unit {
      override fun invoke(dialog: ActionSheetDialog, view: View) {
        LinkOpener.openCustomTab(context, dontKillMyApp)
      }
    }

    builder.setPositiveAction(
      text = R.string.dialog_notifications_broken_button_link,
      action = OpenNotificationSettingsAction(),
    )
  }
}
