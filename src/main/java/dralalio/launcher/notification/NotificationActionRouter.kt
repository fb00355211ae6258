package dralalio.launcher.notification

import app.launcher.AppEntry
import app.launcher.ListItemBase
import dralalio.launcher.core.AppComponent

/** What follows a tap on a notification in an app's actions dialog once its intent went out: the dialog closes. */
class NotificationActionRouter {

    /**
     * Only closes the toolbar dialog; the app, item and notification are not read here.
     */
    fun handleAction(launcher: AppComponent, app: AppEntry, item: ListItemBase, notification: NotificationItem) {
        launcher.toolbarController.dismissDialog()
    }
}
