/*
 * Sends named Firebase Analytics events. It also keeps Firebase Analytics and Crashlytics
 * collection matched to one stored boolean preference, which defaults to on. Every event passes
 * through logEvent, which drops it in test mode. The dialog and setting methods only write
 * preferences. The change listener registered in init then applies that key to collection.
 * Constructing a logger also publishes it for the companion's static logScreen, which logs nothing
 * until one exists.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.widget.ResizableWidgetCell
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Logs user interactions.
 */
class EventLogger(cntx: Context, private val prefs: SharedPreferences) : SharedPreferences.OnSharedPreferenceChangeListener {
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(cntx)
    /**
     * Time in milliseconds until which logOpenAction drops calls; zero lets the first call log.
     */
    private var lastActionTime = 0L

    init {
        // Once registered, any later write of the analytics key reaches onSharedPreferenceChanged
        // and updates collection.
        prefs.registerOnSharedPreferenceChangeListener(this)
        // A later construction replaces the logger that logScreen uses.
        instance = this
    }

    fun logEventFor(option: OptionType) {
        // An option whose id lookup gives null logs nothing.
        OptionAnalyticsIds.analyticsIdOf(option)?.let { logEvent(it) }
    }

    fun logWidgetAdd(widget: ResizableWidgetCell?) {
        widget?.let {
            logEvent("widget_add", Bundle().apply {
                putString("widget_component", widget.binding.componentName.flattenToShortString())
            })
        }
    }

    fun logItemOpen(launcher: AppComponent, entry: AppEntry, blacklistEntry: BlacklistEntry, notification: NotificationItem? = null) {
        // One timestamp is shared by the refresh check and the coroutine, so both see the same
        // time.
        val delay = MutableDelay().apply { timestamp = System.currentTimeMillis() }
        val toolbar = launcher.toolbarController.hasDialog()
        // Both events depend on allowRefresh, and open_action_item also needs an open toolbar
        // dialog.
        if (entry.allowRefresh(delay.timestamp)) {
            if (toolbar) {
                logEvent("open_action_item", Bundle().apply { putInt("info_type", entry.category) })
            }
            val where = LocationFormatter.describe(launcher, blacklistEntry)
            logEvent("open_item", Bundle().apply { putString("location", where) })
        }
        // Launched whether or not the events above were logged.
        launcher.launch(block = LogOpenItemCoroutine(delay, entry, launcher))
    }

    /**
     * Reads the id on the IO dispatcher, so callers suspend rather than block.
     */
    suspend fun getAnalyticsId(): String = withContext(Dispatchers.IO) { firebaseAnalytics.firebaseInstanceId }

    fun logOpenAction() {
        val time = System.currentTimeMillis()
        // A call at 1000 logs and sets the limit to 181000. Calls up to and including 181000 are
        // then dropped.
        if (time > lastActionTime) {
            lastActionTime = time + 180000 // three minutes
            logEvent("open_action")
        }
    }

    /**
     * Null or empty terms log nothing, and both branches return Unit.
     */
    fun logSearch(term: String?) = if (TextUtils.isEmpty(term)) Unit else {
        logEvent("search", Bundle().apply {
            putString("search_term", term)
        })
    }

    fun logNotifDialogChoice(positive: Boolean) {
        logEvent(if (positive) "notif_dialog_positive" else "notif_dialog_negative")
    }

    fun logNotifDialogNeutral() = logEvent("notif_dialog_neutral")

    fun saveAnalyticsEnabled(enabled: Boolean) {
        val editor = prefs.edit()
        // This write fires onSharedPreferenceChanged, which updates collection.
        editor.putBoolean("dralalio.launcher.key.ANALYTICS", enabled)
        editor.apply()
    }

    fun logAddedToFavorites(value: Int) {
        logEvent("added_to_favorites", Bundle().apply {
            putInt("value", value)
        })
    }

    fun showAnalyticsDialog(core: CoreComponent) {
        val message = core.context.getString(R.string.dialog_analytics_text)
        core.dialogManager.show {
            setTitle(R.string.pref_analytics)
            setMessage(message)
            // Labels follow the current state: when enabled, positive keeps it on and negative
            // turns it off.
            val okButton = if (isAnalyticsEnabled()) R.string.button_keep_enabled else R.string.button_enable
            setPositiveButton(okButton) { _, _ -> updateAnalyticsEnabled(true) }
            val cancelButton = if (isAnalyticsEnabled()) R.string.button_disable else R.string.button_keep_disabled
            setNegativeButtonRes(cancelButton) { _, _ -> updateAnalyticsEnabled(false) }
        }
    }

    /**
     * Other keys, including null, are ignored.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) =
        if (key == "dralalio.launcher.key.ANALYTICS") applyCollectionEnabled(isAnalyticsEnabled()) else Unit

    /**
     * A missing key counts as enabled.
     */
    fun isAnalyticsEnabled(): Boolean = prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true)

    /**
     * In test mode no event reaches Firebase, whatever the preference says.
     */
    fun logEvent(eventName: String, bundle: Bundle = Bundle()) =
            if (FeatureFlags.isTestMode()) Unit else firebaseAnalytics.logEvent(eventName, bundle)

    private fun applyCollectionEnabled(enabled: Boolean) {
        // Analytics and crash reporting are always switched together.
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }

    private fun updateAnalyticsEnabled(enabled: Boolean) {
        if (isAnalyticsEnabled() != enabled) {
            if (!enabled) logEvent("analytics_disabled") // logged while collection is still on
            saveAnalyticsEnabled(enabled)
            // Logged after the save, once the listener has turned collection back on.
            if (enabled) logEvent("analytics_enabled")
        } else {
            // Keeping analytics disabled logs nothing.
            if (enabled) logEvent("analytics_keep_enabled")
        }
    }

    /** A tap on the entry [action] of a menu. */
    fun logTap(action: Any) = logEvent("tap_" + action.toString().lowercase())

    /**
     * The name is used unchanged as the event name.
     */
    fun logDialogChoice(name: String) = logEvent(name)

    /** Applies the stored choice to the collection of analytics and crash reports ([enabled]: allowed at all). */
    fun track(component: CoreComponent, enabled: Boolean) = applyCollectionEnabled(enabled && isAnalyticsEnabled())

    /** Whether the notification access prompt was answered ([seen]) and how. */
    fun setPromptSeen(seen: Boolean) {
        prefs.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_PROMPT_SEEN", seen).apply()
        // True logs notif_dialog_positive and false logs notif_dialog_negative.
        logNotifDialogChoice(seen)
    }

    /** Lets the notification access prompt be shown again. */
    fun resetPrompt() {
        // Removing the key, rather than storing false, leaves it unset.
        prefs.edit().remove("dralalio.launcher.key.NOTIFICATION_PROMPT_SEEN").apply()
        logNotifDialogNeutral()
    }

    /** Logs that a dialog was put on the home screen; true when the log is on. */
    fun anyBackupActionRunning(): Boolean {
        // The event is sent before the preference is read and does not depend on its value.
        logEvent("home_dialog_shown")
        return isAnalyticsEnabled()
    }

    companion object {
        /** The logger of the launcher: the last one made (the app makes one). */
        @Volatile
        private var instance: EventLogger? = null

        /** Logs that the screen [screenName] was shown, when analytics are on in [prefs]. */
        fun logScreen(prefs: SharedPreferences, screenName: String) {
            // Reads the given prefs, not the instance's, with the same default of on.
            if (!prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true)) return
            // With no logger constructed yet, nothing is logged.
            instance?.logEvent("screen_view", Bundle().apply {
                putString("screen_name", screenName)
            })
        }
    }
}
