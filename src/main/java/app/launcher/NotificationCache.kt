/*
 * Builds and shows an actions popup for a pinnable app, and remembers the last non-empty text
 * recorded from such a popup. onItemClick, shouldRefresh, openFromView and openFromDialog all lead
 * to openAt. openAt starts a coroutine on the host that loads shortcuts and then notifications,
 * and hands the finished ActionsDialogModel to the dialog manager. That coroutine's Job is kept so
 * cancelPending can stop a popup before it appears. The remaining methods act on whatever
 * ActionsDialogModel the dialog manager currently holds, and do nothing when it holds another
 * dialog type.
 */
package app.launcher

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.QuickReplyAction
import dralalio.launcher.notification.NotificationItem2
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.WidgetEntry
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationCache(private val host: AppComponent) {

    /**
     * Snapshot written by recordNotification: the popup's shortcut, wall-clock millis from
     * System.currentTimeMillis, and the text.
     */
    class LastNotification(
        val action: AppShortcut,
        val timestamp: Long,
        val message: CharSequence,
    )

    /**
     * Null until recordNotification stores a value, and set back to null by clear.
     */
    var lastNotification: LastNotification? = null
        private set

    private fun openAt(app: AppEntry, point: Point) {
        // Throws IllegalArgumentException for a non-pinnable app. openFromView checks this first,
        // but openFromDialog passes dialog.args straight through.
        require(app.isPinnable())
        // Only the most recent job is kept, and the two loads below run one after the other inside
        // it.
        pendingJob = host.launch {
            val shortcuts = loadShortcuts(app)
            val notifications = loadNotifications(app)
            val newDialog = ActionsDialogModel(
                host,
                app,
                point,
                notifications,
                shortcuts
            )

            // The dialog is only shown while the home screen is the current activity
            host.appConfig.runOnActivity { reference ->
                val activity = reference.get()
                if (activity != null) {
                    if (activity !is HomeActivity) {
                        // This returns from the lambda only, so no other activity ever receives
                        // the dialog.
                        return@runOnActivity
                    }
                    host.dialogManager.replaceCurrent(newDialog)
                    host.backupManager2.anyBackupActionRunning()
                }
            }
        }
    }

    private suspend fun loadNotifications(app: AppEntry): List<NotificationItem2> {
        // Notifications are looked up by the app's container, not by the entry itself.
        return host.notificationController.getExpandedNotificationHsiList(host, app.container)
    }

    fun clear() {
        lastNotification = null
    }

    /** A tap on a folder shortcut opens its popup at [view]. */
    fun onItemClick(item: AppEntry, view: View) {
        openFromView(item, view)
    }

    /** The popup being made (its shortcuts and notifications are loading). */
    private var pendingJob: Job? = null

    /** A swipe on the row of [app]: its popup opens at [iconView] (true: the row vibrates). */
    fun shouldRefresh(app: AppEntry, iconView: View): Boolean = openFromView(app, iconView)

    /** The swipe went back: a popup not shown yet does not open. */
    fun cancelPending() {
        pendingJob?.cancel()
    }

    fun openFromView(app: AppEntry, view: View): Boolean {
        if (!app.isPinnable()) {
            return false
        }

        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        // The point is the view's centre on screen, truncated. For example, loc[0]=100 and
        // width=81 give 100+40=140.
        val x = loc[0] + (view.width/2.0f).toInt()
        val y = loc[1] + (view.height/2.0f).toInt()
        openAt(app, Point(x, y))
        return true
    }

    fun recordNotification(dialog: ActionsDialogModel, text: CharSequence?) {
        // Null or empty text is ignored, so the previous record stays in place.
        if (text == null || text.isEmpty()) {
            return
        }
        val container = dialog.args
        // Dialogs whose args are not an AppShortcut leave lastNotification unchanged.
        if (container is AppShortcut) {
            lastNotification = LastNotification(container, System.currentTimeMillis(), text)
        }
    }

    fun showMessage(notification: QuickReplyAction, text: CharSequence) {
        // The boolean from applyAction is discarded, and the message is shown whether or not a
        // dialog expanded.
        applyAction(notification)

        host.appConfig.runOnActivity(NotificationTextUpdater(text))
    }

    fun applyAction(notification: QuickReplyAction): Boolean {
        val dialog = getDialog()
        if (dialog != null) {
            return dialog.tryExpand(notification)
        }
        return false
    }

    fun openFromDialog(dialog: ActionsDialogModel) {
        openAt(dialog.args, dialog.point)
    }

    fun scrollDialogTo(position: Int) {
        val dialog = getDialog()
        if (dialog != null) {
            // getList may return null, in which case no scrolling happens.
            val container = dialog.getList();
            container?.smoothScrollToPosition(position)
        }
    }

    fun hasDialog(): Boolean {
        return getDialog() != null
    }

    fun dismissDialog(): Boolean {
        if (!hasDialog()) {
            return false
        }
        host.dialogManager.dismiss(false)
        return true
    }

    fun getDialog(): ActionsDialogModel? {
        // The safe cast gives null both when no dialog is current and when the current one is
        // another type.
        return host.dialogManager.getCurrent() as? ActionsDialogModel
    }

    private suspend fun loadShortcuts(app: AppEntry): List<ListItemBase> {
        // Fetching and wrapping shortcuts runs on Dispatchers.Default, off the caller's
        // dispatcher.
        return withContext(Dispatchers.Default) {
            host.widgetManager.getShortcuts(app)
                .mapIndexed { index, action ->
                    if (action is WidgetEntry) {
                        WidgetListItem(host, app, action, index)
                    } else {
                        AppRow(host, action, index)
                    }
                }
        }
    }
}

internal class NotificationTextUpdater(private val text: CharSequence) : (WeakReference<BaseActivity>) -> Unit {
    override fun invoke(activity: WeakReference<BaseActivity>) {
        // Does nothing when the activity has been collected or is not a HomeActivity.
        val homeActivity = activity.get() as? HomeActivity ?: return
        homeActivity.getMessageController().showMessage(text)
    }
}
