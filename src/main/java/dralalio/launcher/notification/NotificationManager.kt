/*
 * Runs the launcher's notification dots. It keeps the dots preference and tracks whether the
 * notification listener is connected or has been granted access. It passes package and media
 * session events from the listener on to registered listeners. It chooses and builds the three
 * setup action rows, adds NotificationHsi wrappers to launcher items, and builds expanded
 * notification lists. The listenerChecked flag is shared by onStoreUpdated,
 * checkIfListenerIsBroken and isDotsWithoutListener, and it keeps the broken-listener row hidden
 * until a check has finished.
 */
package dralalio.launcher.notification

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Rect
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationListener.NotificationCallback
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import app.launcher.ItemInfo
import app.launcher.ActionRow
import app.launcher.AppHsi
import app.launcher.AppTarget
import app.launcher.ErrorReporter
import app.launcher.FeatureFlags
import app.launcher.Hsi
import app.launcher.PackageUser
import app.launcher.Choice
import app.launcher.ShortcutResolver
import app.launcher.ScrollbarCallback
import app.launcher.addTaskFlags
import app.launcher.logError
import app.launcher.withSettingsFragment
import app.launcher.screenBounds
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gets NotificationCallback events from the listener, answers ShortcutResolver queries for the
 * notification choices, and reacts to changes of the dots preference.
 */
class NotificationManager(private val core: CoreComponent) : NotificationCallback,
    ShortcutResolver, SharedPreferences.OnSharedPreferenceChangeListener, ScrollbarCallback {
    /**
     * False while a health check is still waiting; the broken row can only match once this is
     * true.
     */
    private var listenerChecked: Boolean = false
    /**
     * Gets onChanged and onSessionChanged in the order the listeners were added; adding the same
     * listener twice delivers each event twice.
     */
    private val listeners: MutableList<NotificationManagerListener> = ArrayList<NotificationManagerListener>()
    private val prefs: SharedPreferences
    private val context: Context
    /**
     * Cached copy of the dots preference (default false), reloaded only in
     * onSharedPreferenceChanged.
     */
    private var dotsEnabled: Boolean

    interface NotificationManagerListener : NotificationGroups.GroupListener, MediaSessionTracker.SessionCallback

    /**
     * Only two choices are registered here; NOTIFICATION_LISTENER_BROKEN is added later, by
     * onStoreUpdated, registerEventListeners or the health check.
     */
    init {
        this.prefs = core.preferences
        this.context = core.context
        this.dotsEnabled = loadDotsEnabled()
        core.appConfig.settings.addListener(this)
        core.preferences.registerOnSharedPreferenceChangeListener(this)
        core.analytics.addListener(Choice.NOTIFICATION_ENABLE_DOTS, this)
        core.analytics.addListener(Choice.NOTIFICATION_NO_PERMISSION, this)
    }

    /**
     * Each access builds a new NotificationDialogFactory, so this class keeps no dialog state
     * between calls.
     */
    private val actionRowsHolder: NotificationDialogFactory
        get() = NotificationDialogFactory(this, core)

    /**
     * Null whenever no listener instance is connected.
     */
    private val activeStore: NotificationGroups?
        get() {
            return NotificationListener.instance?.store
        }

    fun startOnboarding() {
        actionRowsHolder.start()
    }

    fun dismissOnboarding() {
        actionRowsHolder.dismiss()
    }

    fun reloadController() {
        actionRowsHolder.reload()
    }

    /**
     * Returns false and logs an error when no listener is connected; otherwise returns the
     * listener's own result.
     */
    fun dismissNotification(m: NotificationItem): Boolean {
        val listener = NotificationListener.instance
        if (listener == null) {
            logError(IllegalStateException("Listener is null"))
            return false
        }
        return listener.dismissEntry(m)
    }

    fun addListener(fnfy: NotificationManagerListener) {
        listeners.add(fnfy)
    }

    private var shownListener: NotificationManagerListener? = null

    /** The listener of the shown activity (null: none is shown); it replaces the previous one. */
    fun setListener(fnfy: NotificationManagerListener?) {
        // Removes the previously shown listener first, so only one shown-activity listener stays
        // in the list.
        shownListener?.let { listeners.remove(it) }
        shownListener = fnfy
        fnfy?.let { listeners.add(it) }
    }

    /**
     * The preference is written asynchronously with apply; dotsEnabled changes only when
     * onSharedPreferenceChanged sees the key.
     */
    fun setDotsEnabled(b1: FullCoreComponent, z: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", z)
        editor.apply()
        b1.billingFlow.addFlag(16L)
    }

    /**
     * Healthy means connected, or no connection is expected. For example, with dots on, access
     * granted and no instance, the result is false.
     */
    private val isListenerHealthy: Boolean
        get() {
            return NotificationListener.instance != null || !dotsEnabled || !isListenerEnabled
        }

    /**
     * True when the system's enabled-listeners setting contains this app's NotificationListener
     * component.
     */
    val isListenerEnabled: Boolean
        get() = LauncherUtil.isComponentInSecureSetting(
            core.context,
            NotificationListener::class.java,
            "enabled_notification_listeners"
        )

    /**
     * Access is counted as available if the listener is connected, even when the secure setting
     * does not list it.
     */
    val isListenerAvailable: Boolean
        get() = NotificationListener.instance != null || this.isListenerEnabled

    /**
     * Below Oreo this is always true; otherwise a missing system setting counts as on because the
     * default is 1.
     */
    private val isBadgingEnabled: Boolean
        get() {
            return !SdkVersionFlags.isAtLeastOreo ||
                    Settings.Secure.getInt(
                        core.context.contentResolver, "notification_badging", 1
                    ) == 1
        }

    /**
     * Called again on every store update and on every change of the dots preference.
     */
    private fun registerEventListeners() {
        val analytics = core.analytics
        analytics.addListener(Choice.NOTIFICATION_NO_PERMISSION, this)
        analytics.addListener(Choice.NOTIFICATION_ENABLE_DOTS, this)
        analytics.addListener(Choice.NOTIFICATION_LISTENER_BROKEN, this)
    }

    val isDotsEnabled: Boolean
        get() = dotsEnabled

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // Other keys are ignored; a change to dots reloads the flag, registers all choices again
        // and runs the health check again.
        when (key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                this.dotsEnabled = loadDotsEnabled()
                registerEventListeners()
                checkIfListenerIsBroken()
            }
        }
    }

    override fun onChanged(jw: PackageUser, z: Boolean) {
        for (fnfy in listeners) {
            fnfy.onChanged(jw, z)
        }
    }

    /**
     * An empty batch launches nothing; a non-empty batch is logged on the Default dispatcher.
     */
    override fun onBatchReady(
        list: List<NotificationItem>
    ) {
        if (list.isNotEmpty()) {
            core.launch(Dispatchers.Default, block = LogNotificationsLambda())
        }
    }

    override fun onSessionChanged(r: MediaSessionTracker.ActiveSession?) {
        for (fnfy in listeners) {
            fnfy.onSessionChanged(r)
        }
    }

    /**
     * A store report proves the listener works, so the check is marked done and each package in
     * the store is reported as changed with true.
     */
    override fun onStoreUpdated(amap: NotificationGroups) {
        listenerChecked = true
        core.analytics.addListener(Choice.NOTIFICATION_LISTENER_BROKEN, this)
        registerEventListeners()
        for (jw in amap.getKeys()) {
            onChanged(jw, true)
        }
    }

    override fun onListenerConnected2() {
        NotificationListener.rebind()
    }

    override fun onListenerReconnectRequested(l: Long) {
        NotificationListener.reconnect(this)
    }

    /**
     * Each known choice builds a row with a title, a button label, an icon and a click action on a
     * new dialog factory; any other choice throws SwitchCaseException.
     */
    override fun resolve(s: Choice, fnfy: ActionRow.ItemHost): ActionRow {
        return when (s) {
            Choice.NOTIFICATION_NO_PERMISSION -> ActionRow(
                fnfy,
                R.string.notification_onboarding_title,
                labelRes = R.string.button_great,
                iconRes = R.drawable.ic_message_24dp,
                onClick = { _, _ ->
                    dismissOnboarding()
                }
            )
            Choice.NOTIFICATION_ENABLE_DOTS -> ActionRow(
                fnfy,
                R.string.notification_dots_enable_title_long,
                labelRes = R.string.button_enable,
                iconRes = R.drawable.ic_switch_on_24dp,
                onClick = { _, _ ->
                    actionRowsHolder.enableDots()
                }
            )
            Choice.NOTIFICATION_LISTENER_BROKEN -> ActionRow(
                fnfy,
                R.string.dialog_notifications_broken_title,
                labelRes = R.string.dialog_notifications_broken_info_button,
                iconRes = R.drawable.ic_message_24dp,
                onClick = { _, _ ->
                    actionRowsHolder.showBrokenInfo()
                }
            )
            else -> throw SwitchCaseException(s)
        }
    }

    /**
     * With dots on and no access, NO_PERMISSION matches. With dots on, access present and system
     * badging set to 0, ENABLE_DOTS matches. BROKEN matches when the feature flag is set or when a
     * finished check found no connection.
     */
    override fun matches(s: Choice): Boolean {
        return when (s) {
            Choice.NOTIFICATION_NO_PERMISSION -> {
                this.dotsEnabled && !this.isListenerAvailable
            }
            Choice.NOTIFICATION_ENABLE_DOTS -> {
                this.dotsEnabled && !isBadgingEnabled && this.isListenerAvailable
            }
            Choice.NOTIFICATION_LISTENER_BROKEN -> {
                FeatureFlags.isNotificationsPermissionRequired || isDotsWithoutListener
            }
            else -> throw SwitchCaseException(s)
        }
    }

    fun loadDotsEnabled(): Boolean {
        return prefs.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
    }

    private val isDotsWithoutListener: Boolean
        get() {
            val checked =
                this.listenerChecked
            // A failed check that is still waiting has listenerChecked false, so it does not count
            // yet.
            return checked && !isListenerHealthy
        }

    /**
     * A healthy result sets listenerChecked true and returns at once. A broken result leaves it
     * false until the coroutine below finishes.
     */
    fun checkIfListenerIsBroken() {
        listenerChecked =
            this.isListenerHealthy
        if (listenerChecked) {
            return
        }

        // reconnect if broken
        core.launch {
            delay(TimeUnit.SECONDS.toMillis(10))
            if (isListenerHealthy) {
                listenerChecked = true
                return@launch
            }
            toggleListenerComponent()
            delay(TimeUnit.SECONDS.toMillis(5))
            listenerChecked = true
            core.analytics.addListener(Choice.NOTIFICATION_LISTENER_BROKEN, this@NotificationManager)
        }
    }

    // Disabling and re-enabling the component makes the system bind the listener again
    private fun toggleListenerComponent() {
        try {
            val packageManager = context.packageManager
            val name = NotificationListener.getComponentName(context)
            packageManager.setComponentEnabledSetting(
                name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            packageManager.setComponentEnabledSetting(
                name,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            if (SdkVersionFlags.isAtLeastNougat) {
                NotificationListenerService.requestRebind(name)
            }
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }
    }

    /**
     * Null when no listener is connected.
     */
    internal fun getActiveListenerHandle(): NotificationDebugInfo? {
        val listener: NotificationListener? = NotificationListener.instance
        if (listener != null) return NotificationDebugInfo(
            core.context,
            listener
        )
        else return null
    }

    /**
     * [item] got a new icon (chosen on the screen titled [title]): the rows that show the item's
     * package and its notification dot are drawn again.
     */
    fun setNeedsRefresh(item: ItemInfo, @Suppress("UNUSED_PARAMETER") title: CharSequence?) = onChanged(item.packageUser, false)

    fun removeListener(fnfy: NotificationManagerListener) {
        listeners.remove(fnfy)
    }

    /**
     * Returns the notifications to show expanded for one package. A missing tracker or an empty
     * list gives an empty result.
     */
    suspend fun getExpandedNotificationHsiList(
        ug: AppComponent,
        jw: PackageUser
    ): List<NotificationItem2> {
        val fnfy: ActiveNotificationTracker? = findTracker(jw)
        if (fnfy == null) {
            return emptyList<NotificationItem2>()
        }

        val nevyList = fnfy.items
        val size = nevyList.size

        if (size >= 2) {
            // Holds an ArrayList, so the cast to MutableList below works; the reference carries
            // the list into the lambda.
            val entries = AtomicReference<List<NotificationItem>?>(ArrayList<NotificationItem>())
            var previousGroup: String? = null
            var group: String?
            var isGrouped = false
            for (i in 0..<size) {
                val m: NotificationItem = nevyList.get(i)
                group = m.group
                // Recomputed only when the group changes. For [A(x), B(x), C(null)]: at A the next
                // group is x, so isGrouped is true and A is kept only if it has priority and is
                // not grouped itself; B keeps that state; at C the next item is missing, so
                // isGrouped is false and C is kept if it has priority.
                if (previousGroup == null || previousGroup != group) {
                    val nextGroup = if (size > i + 1) nevyList.get(i + 1).group else null
                    isGrouped = nextGroup != null && nextGroup == group
                    previousGroup = group
                }
                if (m.hasPriority() && (!isGrouped || !m.isGrouped)) {
                    (entries.get() as MutableList<NotificationItem>).add(m)
                }
            }
            // Tells the lambda whether exactly one entry passed the filter.
            val isSinglePriority = entries.get()!!.size == 1

            return withContext(Dispatchers.Default, ExpandedHsiListLambda(entries, ug, isSinglePriority))
        } else if (nevyList.isEmpty()) {
            return emptyList<NotificationItem2>()
        } else {
            val nevy = AtomicReference<NotificationItem?>(nevyList.first())
            // A single item is shown only if it has priority and is not grouped.
            if (!nevy.get()!!.hasPriority() || nevy.get()!!.isGrouped) {
                return emptyList<NotificationItem2>()
            }

            val factory: NotificationStyler = withContext(Dispatchers.Default, ExpandedContentLambda(nevy))

            return listOf(
                NotificationItem2(
                    ug,
                    nevy.get()!!,
                    factory,
                    0,
                    false,
                    true
                )
            )
        }
    }

    fun handleNotificationRemoved(
        jw: PackageUser
    ) {
        // Runs on core's coroutine scope, without waiting for the result.
        core.launch(block = AddCustomSmartActionsLambda(jw))
    }

    /**
     * Null when no store is connected; otherwise the result of getGroup.
     */
    fun findTracker(jw: PackageUser): ActiveNotificationTracker? {
        val store = this.activeStore
        if (store != null) {
            return store.getGroup(jw)
        } else return null
    }

    private fun findLatestItem(jw: PackageUser): NotificationItem? {
        return findTracker(jw)?.selected
    }

    /**
     * Searches the group keyed by the item's notificationHelper and returns the first entry for
     * which sameItem is true.
     */
    fun findMatchingEntry(m: NotificationItem): NotificationItem? {
        val fnfy: ActiveNotificationTracker? = findTracker(m.notificationHelper)
        if (fnfy != null) {
            for (entity in fnfy.items) {
                if (m.sameItem(entity)) {
                    return entity
                }
            }
        }
        return null
    }

    /**
     * Items whose target is not an AppTarget come back unchanged. An existing NotificationHsi is
     * unwrapped first, so wrappers do not nest and a dot goes away when the latest item no longer
     * shows one.
     */
    fun attachNotification(ug: AppComponent, hsi: Hsi): Hsi {
        var result = hsi
        val target = result.target as? AppTarget
        if (target != null) {
            val item = findLatestItem(target.packageUser)
            if (result is NotificationHsi) {
                result = result.unwrap()
            }
            if (item != null && item.showsDot()) {
                result = if (result is AppHsi) NotificationHsi(ug, result, item)
                else NotificationHsi(ug, result, item)
            }
        }
        return result
    }

    /** Registers with the listener (now or once it connects) and checks that it works. */
    fun setup() {
        NotificationListener.reconnect(this)
        checkIfListenerIsBroken()
    }

    /** Dots are on and the listener has access. */
    fun isEnabled(): Boolean = dotsEnabled && isListenerAvailable

    /** Shows the onboarding again, where the user turns dots and access on or off. */
    fun refresh() {
        startOnboarding()
    }

    fun isServiceConnected(): Boolean = NotificationListener.instance != null

    /** Makes the system bind the listener again. */
    fun toggle() {
        toggleListenerComponent()
    }

    /** Shows the active notifications' debug dump. */
    fun dump() {
        actionRowsHolder.dumpHistory()
    }

    /**
     * Returns true only if a connected listener reloaded its active notifications.
     */
    fun rebindIfConnected(): Boolean {
        val listener = NotificationListener.instance
        if (listener != null) {
            listener.reloadActiveNotifications()
            return true
        }
        return false
    }

    companion object {
        /**
         * On Android 11 and later, opens this listener's detail screen by passing the component
         * name as an extra; earlier versions open the listener list with the name given to
         * withSettingsFragment.
         */
        fun openListenerSettings(context: Context, icon: View?) {
            val name = NotificationListener.getComponentName(context).flattenToString()
            val detailsIntent = Intent(
                if (SdkVersionFlags.isAtLeastAndroid11) Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS
                else Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
            )
            var rect: Rect? = null
            detailsIntent.addTaskFlags()
            if (SdkVersionFlags.isAtLeastAndroid11) {
                detailsIntent.putExtra(
                    Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, name
                )
            } else {
                withSettingsFragment(detailsIntent, name)
            }
            detailsIntent.addTaskFlags()
            // Without an icon the source bounds stay null, because rect is never assigned.
            detailsIntent.sourceBounds = if (icon != null) icon.screenBounds else rect
            // Uses a clip reveal from the icon if one can be made; otherwise the screen slides in
            // from the bottom.
            var options = ViewAnimations.makeClipRevealOptions(icon)
            if (options == null) options = ViewAnimations.makeSlideInBottomOptions(context)

            try {
                context.startActivity(detailsIntent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
            } catch (e: Exception) {
                ErrorReporter.reportUnknownError(context, e)
            }
        }

        /**
         * Opens the general notification settings with the notification_badging key given to
         * withSettingsFragment; it uses the same bounds, animation fallback and error handling as
         * openListenerSettings.
         */
        fun openBadgeSettings(context: Context, view: View?) {
            val intent = Intent("android.settings.NOTIFICATION_SETTINGS")
            withSettingsFragment(intent, "notification_badging")
            intent.addTaskFlags()
            intent.sourceBounds = if (view != null) view.screenBounds else null

            var options = ViewAnimations.makeClipRevealOptions(view)
            if (options == null) options = ViewAnimations.makeSlideInBottomOptions(context)

            try {
                context.startActivity(intent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
            } catch (e: Exception) {
                ErrorReporter.reportUnknownError(context, e)
            }
        }
    }
}
