/*
 * Builds the launcher's features settings page as a nested preference screen and keeps two of its
 * switches in line with state held elsewhere. buildPreference adds the entries in display order.
 * Some open dialogs, sub-screens or help pages, some are switches stored under their keys, and
 * some are added only behind feature flags, the SDK level or lock-action availability. It keeps
 * the notification-dots and home-search switches in fields, which onSharedPreferenceChanged and
 * onBind later use to correct what the switches show. buildPreference must therefore run before
 * either callback.
 */
package app.launcher

import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.shortcut.ShortcutPreviewScreen
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.SdkVersionFlags
import de.Maxr1998.modernpreferences.preferences.CategoryHeader
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

/**
 * Settings page stored under the key "KEY_SCREEN_FEATURE"; appCore and preferences come from
 * BasePreference.
 */
class FeaturesScreen(launcherComponent: AppComponent) : BasePreference(launcherComponent, "KEY_SCREEN_FEATURE") {

    /**
     * Both lateinit fields are set only inside buildPreference, so reading them in the change or
     * bind callbacks before a build throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationDotsPref: SwitchPreference
    private lateinit var homeSearchPref: SwitchPreference

    override val title: String = "pref_screen_features"

    override fun buildPreference(parent: PreferenceScreen.Builder): PreferenceScreen {
        // A child builder under the parent's builder, using this page's key; it is built and
        // attached to the parent at the end.
        val builder = PreferenceScreen.Builder(parent, key)
        builder.apply {
            titleRes = R.string.pref_category_features
            summaryRes = R.string.pref_category_features_summary_v2
            iconRes = R.drawable.ic_round_star_border_24dp
            collapseIcon = false

            +Preference("KEY_SCREEN_AT_A_GLANCE").apply {
                titleRes = R.string.pref_category_home_widget
                summaryRes = R.string.pref_category_home_widget_summary_v2
                iconRes = R.drawable.ic_at_a_glance_24dp
                // Opens the at-a-glance sub-settings dialog with true instead of navigating, as
                // the other dialog entries here do.
                onClick { _, _ ->
                    SubSettingsDialogFactory(appCore).openAtAGlanceDialog(true)
                    false
                }
            }

            // Shown state follows the notification controller, not just the stored flag;
            // defaultValue false covers an unset key.
            val notificationDots = SwitchPreference("dralalio.launcher.key.NOTIFICATION_DOTS").apply {
                defaultValue = false
                titleRes = R.string.pref_embedded_notifications
                summaryRes = R.string.notification_onboarding_title
                iconRes = R.drawable.ic_message_24dp
                // The switch only follows the controller's real state; otherwise the controller is refreshed instead
                checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, checked ->
                    if (appCore.notificationController.isEnabled() == checked) {
                        true
                    } else {
                        // Example: the user turns the switch on while the controller reports
                        // disabled. isEnabled() is false and checked is true, so the controller is
                        // refreshed and false is returned.
                        appCore.notificationController.refresh()
                        false
                    }
                }
            }
            +notificationDots
            // Kept so syncNotificationDotsPref can flip this switch later.
            notificationDotsPref = notificationDots

            +Preference("KEY_HIDDEN_APPS").apply {
                titleRes = R.string.category_blacklist
                summaryRes = R.string.hide_apps_optimize_app_list
                iconRes = R.drawable.ic_eye_crossed_24dp
                // hideAppsWithPrompt runs first, then the activity observer is registered.
                onClick { _, _ ->
                    BlacklistCategory.hideAppsWithPrompt(appCore)
                    registerActivityObserver()
                    false
                }
            }

            // This switch and the leisure entry below exist only when their FeatureFlags are on,
            // so their keys are absent from the page otherwise.
            if (FeatureFlags.isBatchLowPriorityEnabled) {
                +SwitchPreference("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS").apply {
                    defaultValue = false
                    titleRes = R.string.pref_batch_low_priority_notifications_title
                    iconRes = R.drawable.ic_clock_24dp
                }
            }

            if (FeatureFlags.isLeisureEnabled) {
                +Preference("KEY_EDIT_LEISURE").apply {
                    titleRes = R.string.app_category_leisure
                    summaryRes = R.string.app_category_leisure_description
                    iconRes = R.drawable.ic_umbrella_24dp
                    // The row's root view (holder.root) anchors the purchase dialog.
                    onClick { _, holder ->
                        val anchor = holder.root
                        // Non-pro users get the purchase dialog with the UNKNOWN entry point. Pro
                        // users get LeisureScreen as the default screen, followed by observer
                        // registration, the same pair the shortcut and media entries use.
                        if (!appCore.purchaseManager.proState.isPro) {
                            appCore.purchaseManager.showPurchaseDialog(anchor,
                                PurchaseEntryPoint.UNKNOWN
                            )
                        } else {
                            appCore.settingsModel.setScreenDefault(LeisureScreen(appCore))
                            registerActivityObserver()
                        }
                        false
                    }
                }
            }

            +CategoryHeader("KEY_FEATURES_CATEGORY_GENERAL").apply {
                titleRes = R.string.pref_category_gestures_and_shortcuts
            }

            +Preference("KEY_ADD_SHORTCUT").apply {
                titleRes = R.string.pref_add_shortcut
                summaryRes = R.string.pref_add_shortcut_description
                iconRes = R.drawable.ic_link_24dp
                // Opens the shortcut preview screen through setScreenDefault, then registers the
                // observer.
                onClick { _, _ ->
                    appCore.settingsModel.setScreenDefault(ShortcutPreviewScreen(appCore))
                    registerActivityObserver()
                    false
                }
            }

            // The lock switch is added only when isActionAvailable() holds; otherwise its key
            // never appears on this page.
            if (appCore.lockScreen.isActionAvailable()) {
                +SwitchPreference("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED").apply {
                    titleRes = R.string.pref_lock_screen_implementation
                    val summaryText = appCore.context.getString(R.string.pref_lock_screen_implementation_summary)
                    // When isLockScreenSupported is false, the summary becomes the root-required
                    // text joined to the normal summary through the concatenation_dot format. When
                    // it is true, the plain summary is used.
                    summary = (
                        if (!LockScreenManager.isLockScreenSupported)
                            appCore.context.formatSummary(R.string.concatenation_dot, R.string.root_required, summaryText)
                        else
                            summaryText
                    )
                    iconRes = R.drawable.ic_power_settings_24dp
                    // The switch's title and summary resources are handed to
                    // onCheckedChangeRequirePro along with the toggle handling.
                    onCheckedChangeRequirePro(R.string.pref_lock_screen_implementation,
                        R.string.pref_lock_screen_implementation_summary)
                }
            }

            +SwitchPreference("dralalio.launcher.key.GOOGLE_BUTTON").apply {
                titleRes = R.string.pref_google_button
                summaryRes = R.string.pref_google_button_summary
                // Turning the switch on also shows GoogleButtonDialog. Both directions log an
                // event named after the new state. The listener returns true in every case.
                checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, checked ->
                    if (checked) {
                        appCore.dialogManager.show { GoogleButtonDialog() }
                    }
                    val eventName = if (checked) { "google_button_enabled" } else { "google_button_disabled" }
                    appCore.backupManager2.logEvent(eventName)
                    true
                }
            }

            // No defaultValue is set here, and the change callback below reads this key with false
            // as its default.
            val homeSearch = SwitchPreference("dralalio.launcher.key.HOME_SEARCH").apply {
                titleRes = R.string.pref_search_gesture
                summaryRes = R.string.pref_search_gesture_summary
            }
            +homeSearch
            // Kept so onSharedPreferenceChanged can mirror outside writes to this key.
            homeSearchPref = homeSearch

            +CategoryHeader("KEY_FEATURES_CATEGORY_ADVANCED").apply {
                titleRes = R.string.pref_advanced
            }

            +Preference("KEY_EDIT_MEDIA").apply {
                titleRes = R.string.category_music_v2
                summaryRes = R.string.app_options_music_summary
                iconRes = R.drawable.ic_music_note_24dp
                // The block passed here sets MediaSection as the default screen and registers the
                // activity observer.
                addDependencyListener(R.string.category_music_v2, R.string.app_options_music_summary) {
                    appCore.settingsModel.setScreenDefault(MediaSection(appCore))
                    registerActivityObserver()
                }
            }

            +Preference("KEY_SCREEN_APP_INTEGRATIONS").apply {
                titleRes = R.string.pref_app_integrations
                summaryRes = R.string.pref_app_integrations_summary
                // Opens the integrations dialog.
                onClick { _, _ ->
                    SubSettingsDialogFactory(appCore).openIntegrationsDialog()
                    false
                }
            }

            +SwitchPreference("dralalio.launcher.key.SHOW_MOST_USED_APPS").apply {
                defaultValue = true
                titleRes = R.string.pref_show_most_used
                summaryRes = R.string.app_options_suggestions_add_summary_v2
                // The refresh runs from the click handler, so it fires on every click of the row.
                onClick { _, _ ->
                    appCore.mediator.refresh()
                    false
                }
            }

            +SwitchPreference("dralalio.launcher.key.SMART_SORT").apply {
                defaultValue = true
                titleRes = R.string.pref_smart_sort
                summaryRes = R.string.pref_smart_sort_summary_v2
                // Every click calls toggleSmartSort on shareModel, separate from the switch's own
                // stored value.
                onClick { _, _ ->
                    appCore.shareModel.toggleSmartSort()
                    false
                }
            }

            +CategoryHeader("KEY_FEATURES_CATEGORY_TIPS").apply {
                titleRes = R.string.pref_tips
            }

            // The gesture-navigation tip is added only when SdkVersionFlags reports Android 10 or
            // later.
            if (SdkVersionFlags.isAtLeastAndroid10) {
                +Preference("KEY_GESTURE_NAVIGATION").apply {
                    titleRes = R.string.dialog_gesture_navigation_title
                    iconRes = R.drawable.ic_touch_app_24dp
                    onClick { _, _ ->
                        appCore.dialogManager.show { GestureNavigationDialog() }
                        false
                    }
                }
            }

            +Preference("KEY_FOLDER_REPLACEMENT").apply {
                titleRes = R.string.dialog_folder_replacement_title
                iconRes = R.drawable.ic_folder_24dp
                onClick { _, _ ->
                    LinkOpener.openCustomTab(appCore.context, "https://help.sample-home.example/article/38-folders")
                    false
                }
            }

            +Preference("KEY_MULTIPLE_WIDGETS").apply {
                titleRes = R.string.dialog_multiple_widgets_title
                iconRes = R.drawable.ic_widgets_24dp
                onClick { _, _ ->
                    LinkOpener.openCustomTab(appCore.context, "https://help.sample-home.example/article/41-adding-multiple-widgets")
                    false
                }
            }
        }
        // Built only after every child is added. Attaching it to the parent and returning it lets
        // the caller hold the same instance.
        val screen = builder.build()
        with(parent) { +screen }
        return screen
    }

    /**
     * Runs for every preference write. Only the two keys below need work here; any other key,
     * including null, falls through after the base handling.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(prefs, key)
        when(key) {
            "dralalio.launcher.key.HOME_SEARCH" ->
                preferences.getBoolean(key, false).let { newValue ->
                    if (homeSearchPref.checked != newValue) {
                        homeSearchPref.checked = newValue
                    }
                }
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> syncNotificationDotsPref()
        }
    }

    /**
     * Example: the controller reports enabled while the switch shows off. checked becomes true and
     * a rebind is requested so the row redraws. When they already match, nothing happens.
     */
    private fun syncNotificationDotsPref() {
        appCore.notificationController.isEnabled().let {
            if (notificationDotsPref.checked != it) {
                notificationDotsPref.checked = it
                notificationDotsPref.requestRebind()
            }
        }
    }

    /**
     * Each bind after the base handling re-checks the controller, so a state change made outside
     * this page shows up when the page is shown again.
     */
    override fun onBind() {
        super.onBind()
        syncNotificationDotsPref()
    }
}

// Locking needs Android 9's accessibility action; before it only the root workaround can lock
private val LockScreenManager.Companion.isLockScreenSupported: Boolean
    get() = isAccessibilityLockSupported

// The lock action is offered where it can work: Android 9 and up, or with the root workaround
private fun LockScreenManager.isActionAvailable(): Boolean = isRootOrWorkaroundActive

// A summary put together with a prefix by a two-argument format (e.g. R.string.concatenation_dot)
private fun android.content.Context.formatSummary(formatRes: Int, prefixRes: Int, text: CharSequence): String =
    getString(formatRes, getText(prefixRes), text)
