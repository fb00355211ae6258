/*
 * Holds the state behind an actions dialog for a launcher entry: a sorted adapter of reply and
 * pinned notification items, plus two LiveData values, one for whether the list can expand and one
 * for the quick-reply action being shown. Construction seeds these from the given items, and
 * onNotificationsChanged re-reads notifications either at once or after a debounce. tryExpand
 * switches to an expanded mode. In that mode an update loads the matched entry's expanded content
 * off the main thread and adds it as an item, or dismisses the dialog when no match remains.
 * createModel builds the presenter that getList reads through.
 */
package app.launcher

import actions.ActionsDialog

import android.graphics.Point
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.BaseModule
import dralalio.launcher.notification.NotificationItem2
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.notification.QuickReplyAction
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsDialogModel constructor(
    val context: AppComponent,
    val args: AppEntry,
    val point: Point,
    pinnedItems: List<NotificationItem2>,
    replyItems: List<ListItemBase>
) : BaseModule() {

    companion object

    private val cache: NotificationCache = context.toolbarController
    private val notifications: NotificationManager = context.notificationController

    val actionsModel = SortedItemAdapter(context, replyItems)
    val expandableLiveData = MutableLiveData(false)
    val notificationLiveData = MutableLiveData<QuickReplyAction>()

    private var expandedFlag = false
    private var updateJob: Job? = null

    init {
        // For an AppShortcut the adapter is told its data changed before any pinned items are
        // applied.
        if (args is AppShortcut) {
            actionsModel.onDataChanged()
        }

        // Seeds the pinned items and both LiveData values from the constructor list before any
        // change callback arrives.
        applyNotifications(pinnedItems)
        loadActions()
    }

    private fun updateNotifications() {
        // In expanded mode only the shown action's notification is refreshed; otherwise the whole
        // list for the container is reloaded.
        if (expandedFlag) {
            val action = notificationLiveData.value
            if (action != null) {
                val entry = notifications.findMatchingEntry(action.notification)
                if (entry != null) {
                    context.launch {
                        var result: QuickReplyAction? = null
                        // The expanded content is built on the IO dispatcher, while the LiveData
                        // setValue calls that follow need the main thread.
                        val expandedContent = withContext(Dispatchers.IO) {
                            entry.buildExpandedContent()
                        }
                        val replyAction = expandedContent.replyAction
                        if (replyAction != null) {
                            actionsModel.addItem(NotificationItem2(context, entry, expandedContent, -1, true, true))
                            expandableLiveData.setValue(false)
                            result = replyAction
                        }
                        // If the expanded content has no reply action, result stays null and the
                        // shown action is cleared without touching the cache.
                        setNotification(result, false)
                    }
                } else {
                    context.toolbarController.dismissDialog()
                }
            } else {
                context.toolbarController.dismissDialog()
            }
        } else {
            context.launch {
                val items = notifications.getExpandedNotificationHsiList(context, args.container)
                // An empty list with no pinned items still reaches applyNotifications, which then
                // shows no action.
                if (items.isEmpty() && actionsModel.hasPinnedItems()) {
                    // All notifications are dismissed. So, close current action.
                    context.toolbarController.dismissDialog()
                } else {
                    applyNotifications(items)
                }
            }
        }
    }

    private fun setNotification(action: QuickReplyAction?, clearCache: Boolean) {
        if (clearCache) {
            refreshCache()
        }
        notificationLiveData.setValue(action)
    }

    private fun isNotificationAccessGranted(): Boolean {
        return false
    }

    private fun applyNotifications(items: List<NotificationItem2>) {
        actionsModel.setPinnedItems(items)

        val grantedAccess = isNotificationAccessGranted()
        // isNotificationAccessGranted returns false, so updateActions is false and clearCache is
        // true on every call.
        val updateActions = grantedAccess && items.isNotEmpty()

        // With one item, its group's reply action is shown; with zero or two items, null is shown,
        // so first() is never reached on an empty list.
        setNotification(
            if (items.size == 1 || updateActions)
                items.first().group.replyAction
            else
                null,
           !updateActions
        )

        // Expandable only when some item is clearable and inline reply is unsupported.
        val v = items.any { it.notification.isClearable() } &&
                !FeatureFlags.supportsInlineReply()
        expandableLiveData.setValue(v)

        if (!SdkVersionFlags.isAtLeastAndroid10) {
            context.notificationController.handleNotificationRemoved(args.container)
        }
    }

    private fun refreshCache() {
        // The local cache shadows the field, so this.cache is the toolbar controller. An entry 5
        // minutes old for this same shortcut is kept, one 11 minutes old is cleared, and a
        // non-shortcut args always clears it.
        val cache = this.cache.lastNotification
        // The cached entry is kept only while it is recent and belongs to this shortcut
        if (!(cache != null &&
            System.currentTimeMillis() - cache.timestamp < 600000L /* 10 minutes */ &&
            this.args is AppShortcut &&
            cache.action == this.args)) {
            this.cache.clear()
        }
    }

    private fun loadActions() {
        // A failing lookup or clearOthers is logged rather than thrown, so init and refreshes
        // carry on.
        try {
            notifications.findTracker(args.container)?.clearOthers()
        } catch (e: Exception) {
            logError(e)
        }
    }

    fun dismissAllNotifications() {
        notifications.findTracker(args.container)?.items?.let {
            // Dismisses from a copy, so the loop never walks the tracker's live collection.
            ArrayList(it).forEach { item ->
                item.requestDismiss(context, false)
            }
        }
    }

    fun onNotificationsChanged(immediate: Boolean) {
        // Three delayed calls 100 ms apart run a single refresh, 400 ms after the last one; an
        // immediate call also drops any pending one.
        updateJob?.cancel()

        val refresh = { ->
            updateNotifications()
            loadActions()
        }

        if (immediate) {
            refresh()
        } else {
            updateJob = context.launch {
                delay(400L)
                refresh()
                updateJob = null
            }
        }
    }

    override fun onReset() {
        // Stops a pending delayed refresh from running after reset.
        updateJob?.cancel()
        super.onReset()
    }

    fun tryExpand(action: QuickReplyAction): Boolean {
        // Expansion is refused while an action is already shown, and true means expanded mode has
        // been entered.
        if (notificationLiveData.value != null) {
            return false
        } else {
            expandedFlag = true
            setNotification(action, true)
            updateNotifications()
        }
        return true
    }

    /** The dialog showing this model, once made. */
    private var presenter: ActionsDialog? = null

    fun getList(): androidx.recyclerview.widget.RecyclerView? = presenter?.getList()

    fun isExpanded(): Boolean {
        return notificationLiveData.value != null && this.expandedFlag
    }

    override fun createModel(host: DialogHost): BaseDialogPresenter<out BaseModule> {
        // Keeps the presenter so getList can reach its list; before this runs, getList returns
        // null.
        return ActionsDialog(host, this).also { presenter = it }
    }
}
