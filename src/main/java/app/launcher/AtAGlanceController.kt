/*
 * Keeps up to three glance providers (weather, battery, calendar), each one alive only while its
 * preference is on and the purchase state is enabled. Construction registers for purchase changes,
 * builds the providers, then registers for preference changes, and each of these paths runs
 * refreshWidgets again. notifyListeners reads each live provider into a new glanceInfo snapshot
 * before calling every listener, so listeners see fresh data. openCalendar either launches a
 * view-time intent with animation options or asks controller2 to show the agenda.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.SharedPreferences
import android.os.Bundle
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.util.ViewAnimations

class AtAGlanceController(private val launcher: AppComponent) : PurchaseStateStore.PurchaseStateListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    interface AtAGlanceListener {
        fun onChanged()
    }
    data class AtAGlanceInfo(val weather: CurrentConditions?,
                             val battery: BatteryProvider.BatteryStatus?,
                             val calendarEvent: CalendarEvent?) {
        val event: CalendarEvent?
            get() = calendarEvent
    }
    private var weatherCard: WeatherProvider? = null
    private var calendarCard: CalendarEventProvider? = null
    private var batteryCard: BatteryProvider? = null

    /**
     * Starts with all fields null and is replaced only in notifyListeners, never mutated.
     */
    var glanceInfo: AtAGlanceInfo = AtAGlanceInfo(null, null, null)
        private set

    private var calendarOpenDirectly: Boolean =
            launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false)
    /**
     * Kept in insertion order and a list allows duplicates, so a listener added twice is called
     * twice until removed twice.
     */
    private val listeners: MutableList<AtAGlanceListener> = mutableListOf()

    fun addListener(listener: AtAGlanceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AtAGlanceListener) {
        listeners.remove(listener)
    }

    init {
        launcher.purchaseManager.addPurchaseListenerOrNotify(this)
        refreshWidgets()
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    // Creates or disposes the cards so that they match the preferences and the purchase state.
    private fun refreshWidgets() {
        val isEnabled = launcher.purchaseManager.purchaseState.enabled

        val isWeatherEnabled = launcher.preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) && isEnabled
        val isBatteryEnabled = launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false) && isEnabled
        val isCalendarEnabled = launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) && isEnabled

        var changed = false

        // A card is created or disposed only when the wanted state differs from whether it exists,
        // so repeated calls with unchanged settings do nothing. For example, with the weather
        // preference on but the purchase state disabled, isWeatherEnabled is false and an existing
        // weather card is destroyed.
        if (isWeatherEnabled != (weatherCard != null)) {
            if (isWeatherEnabled) {
                weatherCard = WeatherProvider(this@AtAGlanceController, launcher)
            } else {
                weatherCard?.destroy()
                weatherCard = null
            }
            changed = true
        }
        if (isBatteryEnabled != (batteryCard != null)) {
            if (isBatteryEnabled) {
                batteryCard = BatteryProvider(this@AtAGlanceController, launcher.appConfig.callbacks, launcher.context)
            } else {
                batteryCard?.dispose()
                batteryCard = null
            }
            changed = true
        }
        if (isCalendarEnabled != (calendarCard != null)) {
            if (isCalendarEnabled) {
                calendarCard = CalendarEventProvider(this@AtAGlanceController, launcher)
            } else {
                calendarCard?.destroy()
                calendarCard = null
            }
            changed = true
        }

        // Listeners hear about a rebuild only when at least one card was added or removed.
        if (changed) {
            notifyListeners()
        }
    }

    fun refreshWeather() {
        weatherCard?.notifyDataChanged()
    }

    fun refreshCalendarCard() {
        calendarCard?.refresh()
    }

    fun notifyListeners() {
        // A card that is absent leaves its field null in the snapshot.
        glanceInfo = AtAGlanceInfo(weatherCard?.resolveCurrentWeather(),
                batteryCard?.status, calendarCard?.onHidden())

        for (listener in listeners) {
            listener.onChanged()
        }
    }

    override fun onPurchaseStateChanged(purchaseFlags: PurchaseFlags) {
        refreshWidgets()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Keys other than these four are ignored.
        when (key) {
            "dralalio.launcher.key.WEATHER_ENABLED", "dralalio.launcher.key.SHOW_BATTERY",
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" ->
                refreshWidgets()
            "dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY" ->
                calendarOpenDirectly = launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", true)
        }
    }

    fun openCalendar() {
        if (calendarOpenDirectly) {
            val intent = launcher.controller2.createViewTimeIntent()
            val context = launcher.context
            intent.addTaskFlags()
            intent.sourceBounds = null
            // Clip-reveal options are tried first, and slide-in-from-bottom options are used when
            // they come back null.
            var opts: Bundle? = ViewAnimations.makeClipRevealOptions(null)
            if (opts == null) {
                opts = ViewAnimations.makeSlideInBottomOptions(context)
            }
            // ActivityNotFoundException must be caught before the general Exception, since it is a
            // subclass and would otherwise be reported as an unknown error.
            try {
                context.startActivity(intent, opts)
            }
            catch (e: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
            } catch (e: Exception) {
                ErrorReporter.reportUnknownError(context, e)
            }
        } else {
            // The weather card is passed along, and it may be null.
            launcher.controller2.showCalendarAgenda(weatherCard)
        }
    }

    /**
     * Returns true only when it acted: first a weather refresh, if the feature flag is on and a
     * weather card exists, otherwise the agenda, if calendarOpenDirectly is set.
     */
    fun handleBack(): Boolean {
        if (FeatureFlags.weatherEnabled() && weatherCard != null) {
            refreshWeather()
            return true
        } else if (calendarOpenDirectly) {
            launcher.controller2.showCalendarAgenda(weatherCard)
            return true
        }
        return false
    }
}
