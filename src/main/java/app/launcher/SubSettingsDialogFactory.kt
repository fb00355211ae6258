/*
 * Builds the launcher's settings sub-dialogs: the home-widget ("at a glance") list, its calendar
 * and battery sub-dialogs, and the app-integrations list. Each public opener fills a
 * SelectionDialog with switches and actions, then hands it to the dialog manager through
 * replaceCurrent. Switch callbacks write the matching boolean straight into the shared
 * SharedPreferences. Actions open further dialogs, launch coroutines on the launcher, or go
 * through runOrRequestAccess, which runs premium-only work or shows a purchase dialog instead.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.widget.PrimaryWidgetPreviewScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pulls preferences, context, dialog manager and the feature managers from the given AppComponent,
 * so one instance serves any number of dialog openings.
 */
class SubSettingsDialogFactory(val launcher: AppComponent) {

    private val preferences: SharedPreferences = launcher.preferences

    private val context: Context = launcher.context
    /**
     * Read once, when the factory is built. Chip labels that use it keep showing the premium state
     * from that moment, while runOrRequestAccess re-reads the store on every call.
     */
    private val premiumEnabled = launcher.purchaseManager.preferenceStore.isPremium

    private fun openSettingsSection()
    {
        // Passes an empty callback, so the caller does nothing after navigation beyond what it
        // runs on the next lines.
        launcher.settingsNavigator.openSettings { }
    }
    private fun loadDrawable(chipColorRes: Int): suspend () -> Drawable {
        // the callers hand in an icon (a drawable), shown at two thirds of its opacity
        return { context.getDrawable(chipColorRes)!!.mutate().apply { alpha = (0.6666667f * 255).toInt() } }
    }
    private fun getShowCalendar(): Boolean
    {
        // When the key has never been written, the date counts as shown (default true).
        return preferences.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
    }

    /**
     * @param titleRes Title used in the [ActionDialog]
     * @param messageRes Message used in the [ActionDialog], none if 0
     * @param ifEnabled The action that is run if the user is premium.
     * @return true if the [ifEnabled] action was run, false otherwise.
     */
    private fun runOrRequestAccess(titleRes: Int, messageRes: Int = 0, ifEnabled: () -> Unit = {}): Boolean
    {
        // Checked fresh here, not taken from the cached premiumEnabled, so a purchase made after
        // the factory was built is honoured.
        val isPremium = launcher.purchaseManager.preferenceStore.isPremium
        if (isPremium) {
            ifEnabled()
            return true
        }

        // Non-premium path: shows a cancelable dialog titled with titleRes and wired to the
        // purchase manager; the message line is added only when messageRes is non-zero.
        launcher.dialogManager.show { val builder = this
            builder.titleRes = titleRes
            builder.setCancelable()
            if (messageRes != 0) builder.setMessage(messageRes)

            builder.setPurchaseManager(launcher.purchaseManager)
            builder.setOnDismiss(allowAfterDestruction = false)
        }

        return false
    }

    private fun openBatteryDialog() {
        // Defaults to false, matching the default used for the battery chip in
        // openAtAGlanceDialog.
        val showBattery = launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false)
        launcher.dialogManager.show { val builder = this
            builder.titleRes = R.string.pref_show_battery
            builder.setCancelable()
            builder.setPreviewLayout(R.layout.dialog_content_at_a_glance_preview) { _, _ -> }
            // The action row goes through the purchase manager, and its checked state comes from
            // the stored preference alone. The callback persists every toggle under the same key
            // it was read from.
            builder.addAction(purchaseManager = launcher.purchaseManager, isSelected = showBattery,
                action = { _, checked ->
                    preferences.edit {
                        putBoolean("dralalio.launcher.key.SHOW_BATTERY", checked)
                    }
                })
        }
    }

    private fun openCalendarDialog() {
        // Multi-selection is turned off, so the switch and actions below each act on their own.
        val dialog = SelectionDialog<String>(launcher) {
            it.setSingleSelection(false)
            it.title = R.string.pref_home_widget_calendar
            val showCalendar = getShowCalendar()

            it.addSwitch(preferenceKey = "dralalio.launcher.key.SHOW_CALENDAR", titleRes = R.string.pref_show_date, chipLabelRes = R.string.pref_calendar_agenda_launch_tip_short,
                isOn = showCalendar, action = { _, checked ->
                    preferences.edit {
                        putBoolean("dralalio.launcher.key.SHOW_CALENDAR", checked)
                    }
                })

            val hasEnabledEvents = preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
            // The chip reads "enabled" only when the stored flag is true and the cached premium
            // state is true. For example, stored true with premiumEnabled false shows "disabled".
            // Tapping refreshes calendar events and does not write the flag.
            it.addAction(preferenceKey = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", titleRes = R.string.pref_calendar_home_events,
                chipLabelRes = if (hasEnabledEvents && premiumEnabled) R.string.state_enabled else R.string.state_disabled,
                iconProvider = loadDrawable(R.drawable.ic_event_24dp),
                action = { _, _ ->
                    launcher.calendarManager.refreshCalendarEvents()
                })
            it.addAction(preferenceKey = "KEY_CALENDAR_FILTER", titleRes = R.string.pref_calendar_filter, chipLabelRes = R.string.pref_calendar_agenda_launch_tip_short,
                iconProvider = loadDrawable(R.drawable.ic_filter_alt_24dp),
                action = { _, _ ->
                    runOrRequestAccess(R.string.pref_calendar_filter, 0) {
                        launcher.calendarManager.showCalendarFilterSelection()
                    }
                })
        }
        // replaceCurrent swaps this dialog in for the one currently shown, which is the
        // at-a-glance list when reached from there.
        launcher.dialogManager.replaceCurrent(dialog)
    }

    fun openIntegrationsDialog()
    {
        val dialog = SelectionDialog<String>(launcher) {
            it.title = R.string.pref_app_integrations

            // Captured once, when the dialog is built. The toggle sends the negation of this
            // snapshot rather than the switch's checked value, and passes null as the second
            // argument.
            val isSesameEnabled = launcher.sesameManager.isSesameEnabled
            it.addSwitch(preferenceKey = "KEY_SESAME", titleRes = R.string.pref_sesame_integration,
                chipLabelRes = R.string.pref_sesame_integration_summary,
                iconProvider = loadDrawable(R.drawable.ic_sesame_24dp),
                action = { _, _ -> launcher.sesameManager.setSesameEnabled(!isSesameEnabled, null) },
                isOn = isSesameEnabled)
            it.addAction(preferenceKey = "KEY_KLWP", titleRes = R.string.klwp_integration,
                chipLabelRes = R.string.klwp_integration_summary,
                iconProvider = loadDrawable(R.drawable.ic_klwp_24dp),
                action = {
                    view, _ -> LinkOpener.instance.openUrl(context,
                        "https://help.app.example/article/59-klwp-integration", view)
                })
        }
        launcher.dialogManager.replaceCurrent(dialog)
    }
    /**
     * openSettingsDirection changes three things: it adds a hint header, delays the follow-up
     * dialogs by 500 ms, and leaves out the trailing settings-button row.
     */
    fun openAtAGlanceDialog(openSettingsDirection: Boolean = false)
    {
        val dialog = SelectionDialog<String>(launcher) {
            it.setSingleSelection(false)
            it.title = R.string.pref_category_home_widget
            if (openSettingsDirection) { it.addHeader(R.string.pref_category_home_widget_hint) }
            it.addAction(preferenceKey = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", titleRes = R.string.pref_home_widget_calendar,
                subtitle = context.getString(R.string.concatenation_comma, context.getString(R.string.pref_calendar_home_events), context.getString(R.string.pref_show_date)),
                iconProvider = loadDrawable(R.drawable.ic_calendar_24dp),
                action = { _, _ -> openCalendarDialog() })
            it.addAction(preferenceKey = "KEY_WEATHER", titleRes = R.string.pref_weather,
                chipLabelRes = if (preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) && premiumEnabled) R.string.state_enabled else R.string.state_disabled,
                iconProvider = loadDrawable(R.drawable.ic_sun_24dp),
                action = { _, _ -> launcher.weather.showLocationDialog() })

            // Non-null only when the current feed reports hasCurrent(); this single value decides
            // the widget row's title and tap path and which clock row is built below.
            val widget = launcher.feeds.currentFeed.takeIf { it.hasCurrent() }?.current

            it.addAction(preferenceKey = "KEY_WIDGETS", titleRes = if (widget != null) R.string.pref_custom_widget_edit else R.string.pref_custom_widget_add,
                subtitle = widget?.label,
                iconProvider = loadDrawable(R.drawable.ic_widgets_24dp),
                action = { view, _ ->
                    if (widget != null)
                    {
                        openSettingsSection()

                        launcher.modelManager.reload()

                        // Settings are opened and the model reloaded synchronously; the details
                        // dialog then appears from a coroutine on the launcher, after 500 ms when
                        // opened from the settings direction.
                        launcher.launch {
                            if(openSettingsDirection) delay(500)
                            DetailsDialog.showFromView(launcher, view, widget)
                        }
                    } else {
                        // With no widget, the preview screen is launched first, and the settings
                        // section opens only when that launch returns true.
                        if (PrimaryWidgetPreviewScreen.launch(launcher, openSettingsPage = openSettingsDirection)) openSettingsSection()
                    }
                })

            // A real switch is offered only without a custom widget; otherwise the row is an
            // action whose chip and toast both show the disabled-by-widget text, and nothing is
            // written.
            if (widget == null)
            {
                val showClock = preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK",true)
                it.addSwitch(preferenceKey = "dralalio.launcher.key.SHOW_CLOCK", titleRes = R.string.pref_show_clock,
                    action = { _, checked -> preferences.edit{ putBoolean("dralalio.launcher.key.SHOW_CLOCK", checked) } },
                    isOn = showClock)
            } else {
                it.addAction(preferenceKey = "dralalio.launcher.key.SHOW_CLOCK", titleRes = R.string.pref_show_clock,
                    chipLabelRes = R.string.pref_show_clock_summary_disabled_by_widget,
                    action = { _, _ -> Toast.makeText(context, R.string.pref_show_clock_summary_disabled_by_widget, Toast.LENGTH_SHORT).show() })
            }

            // The media-player switch depends on the notification listener being enabled; without
            // it the row only shows a toast explaining why it is disabled.
            if(launcher.notificationController.isListenerEnabled)
            {
                val showMp = preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER",true)
                it.addSwitch(preferenceKey = "dralalio.launcher.key.SHOW_MEDIA_PLAYER", titleRes = R.string.pref_media_player,
                    chipLabelRes = R.string.pref_media_player_summary,
                    action = { _, checked -> preferences.edit{ putBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", checked) } },
                    isOn = showMp)
            } else {
                it.addAction(preferenceKey = "dralalio.launcher.key.SHOW_MEDIA_PLAYER", titleRes = R.string.pref_media_player,
                    chipLabelRes = R.string.pref_media_player_summary_disabled,
                    action = { _, _ -> Toast.makeText(context, R.string.pref_media_player_summary_disabled, Toast.LENGTH_SHORT).show() })
            }

            // Stored true with premium false gives false, so the chip and isOn both report
            // disabled, even though the stored preference may still be true.
            val showBattery = preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false) && premiumEnabled
            it.addAction(preferenceKey = "dralalio.launcher.key.SHOW_BATTERY", titleRes = R.string.pref_show_battery,
                chipLabelRes = if (showBattery) R.string.state_enabled else R.string.state_disabled,
                action = { _, _ ->
                    openBatteryDialog()
                }, isOn = showBattery)

            // Follows the same open, reload, optional 500 ms delay order as the widget-details
            // path, then replaces the current dialog with MoveHomeWidgetDialog.
            it.addAction(preferenceKey = "KEY_MOVE_HOME_WIDGET", titleRes = R.string.pref_move_home_widget,
                action = { _, _ ->
                    openSettingsSection()
                    launcher.modelManager.reload()
                    launcher.launch {
                        if(openSettingsDirection) delay(500)
                        launcher.dialogManager.replaceCurrent(MoveHomeWidgetDialog())
                    }
                })

            // Shown only when the list was not opened from the settings direction; it opens the
            // settings section and then asks the status-bar controller to launch settings.
            if (!openSettingsDirection)
            {
                it.addAction(preferenceKey = "KEY_SETTINGS_BUTTON", titleRes = R.string.pref_title,
                    iconProvider = loadDrawable(R.drawable.settings_gear),
                    action = { _, _ ->
                        openSettingsSection()
                        launcher.settingsNavigator.statusBarController.perform(StatusBarAction.LAUNCH_SETTINGS)
                    })
            }
        }
        // Built fresh on every call, so chip labels and switch states reflect preferences as read
        // at this moment, apart from the cached premiumEnabled.
        launcher.dialogManager.replaceCurrent(dialog)
    }

    companion object {
    }
}
