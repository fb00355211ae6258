/*
 * Keeps weather data for an at-a-glance view. At construction it loads a file cache that expires
 * after twelve hours, then refreshes on clock callbacks through scheduleRefresh. fetchWeather
 * needs a saved location, cancels any running job and starts ConnectToServerCoroutine.
 * calculateNewWeather picks the saved coordinates, or the device position when dynamic location is
 * on and the device has moved. setCachedWeather stores a response, computes nextUpdateTime and
 * pushes current conditions to the view and the change listener. Changes to the language, unit and
 * location preferences invalidate or adjust the cached data.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.WeatherResponse
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LocationUtil
import com.google.android.gms.location.LocationServices
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.WeatherManager

/**
 * On construction it becomes the weather manager's selectedProvider, and destroy gives that up
 * only if it still holds it.
 */
class WeatherProvider(private val view: AtAGlanceController, val core: AppComponent) : ClockListener, SharedPreferences.OnSharedPreferenceChangeListener, ShortcutResolver {

    interface WeatherChangeListener {
        fun onWeatherChanged()
    }

    object RefreshClickAction

    private val settings: WeatherManager = core.weather
    internal val context: Context = core.context
    /**
     * Coordinates used by the last calculation. A location preference change that matches them
     * skips the reload.
     */
    private var cachedLocation: Coordinates? = null

    /**
     * At most one fetch runs at a time: fetchWeather cancels the previous job, and scheduleRefresh
     * starts nothing while a job is active.
     */
    private var refreshJob: Job? = null
    var changeListener: WeatherChangeListener? = null

    /** Weather for display. Update via [setCurrentWeather]. */
    private var currentWeather: CurrentConditions? = null

    /** Next time weather values should be updated. Update via [setCachedWeather]. */
    internal var nextUpdateTime = 0L

    var cachedResponse: CachedWeather? = null
        private set

    /** Index into the configured conditions list. */
    private var locationIndex = 0

    /**
     * setCachedWeather(null) sets nextUpdateTime to now. The cache file is deleted on the IO
     * dispatcher before the new fetch starts.
     */
    private fun clearCache() {
        setCachedWeather(null)
        core.launch {
            withContext(Dispatchers.IO) {
                File(context.cacheDir, CACHE_FILE).delete()
            }
            fetchWeather()
        }
    }

    internal fun requestLocation() {
        core.analytics.register(Choice.ENTER_LOCATION, this)
    }

    internal fun fetchWeather() {
        // While the network is busy the call is dropped rather than queued. A later tick or time
        // change retries it.
        if (core.networkState.isBusy()) {
            return
        }

        val savedLocation = settings.getSavedLocation()
        // Without a saved location nothing is fetched. The ENTER_LOCATION choice is registered
        // instead, so the user can be asked for one.
        if (savedLocation == null) {
            requestLocation()
            return
        }

        refreshJob?.cancel()
        refreshJob = core.launch(block = ConnectToServerCoroutine(this, savedLocation))
    }

    private fun loadCurrentWeather(): CurrentConditions? = settings.previewWeatherList()[locationIndex]

    internal fun loadCachedWeather(): CachedWeather? {
        val file = File(context.cacheDir, CACHE_FILE)

        if (file.exists()) {
            val timeWritten = file.lastModified()
            // The cache is valid for twelve hours.
            if (System.currentTimeMillis() > timeWritten + 12 * 60 * 60 * 1000L) {
                file.delete()
                return null
            }

            // parseWeather catches its own errors and returns null, so this handler mainly covers
            // failures from readText.
            try {
                return parseWeather(file.readText(), timeWritten)
            } catch (e: Exception) {
                logException(e)
            }
        }

        return null
    }

    internal fun writeCache(text: String) {
        val file = File(context.cacheDir, CACHE_FILE)
        try {
            file.writeText(text)
        } catch (e: Exception) {
            logException(e)
        }
    }

    /**
     * The timestamp comes from the caller, so cached data carries the file time. The unit flag is
     * taken from the current setting.
     */
    internal fun parseWeather(text: String, timestamp: Long) = try {
        val response = core.settings.decodeFromString(WeatherResponse.serializer(), text)
        CachedWeather(response.forecast, timestamp, settings.isMetricUnits)
    } catch (e: Exception) {
        logError(e)
        null
    }

    private fun scheduleRefresh(time: Long, refreshStale: Boolean) {
        // Once time passes the shown conditions' timestamp, they are rebuilt from the cached
        // response for that time.
        if (currentWeather != null && time > currentWeather!!.timestamp) {
            setCurrentWeather(cachedResponse?.currentConditions(time))
        }

        // At or after nextUpdateTime a fetch is always wanted. Before it, only refresh ticks
        // fetch, and only when the cache is over 30 minutes old. Example: cache at 10:00 with next
        // update 11:00; a tick at 10:45 fetches, one at 10:20 does not, and onTimeChanged at 10:45
        // does not.
        val shouldFetch = if (time < nextUpdateTime) refreshStale && cachedResponse != null && time > cachedResponse!!.timestamp + 30 * 60 * 1000L else true
        if (shouldFetch && refreshJob?.isActive != true) {
            fetchWeather()
        }
    }

    private fun setCurrentWeather(conditions: CurrentConditions?) {
        currentWeather = conditions
        view.notifyListeners()
    }

    internal suspend fun requestCurrentLocationSilently(context: Context, recentlyLocated: Boolean): Location? {
        // Must run on the main thread. The enablement, permission and Play services checks run on
        // IO, and any failed check returns null.
        LauncherUtil.checkMainThread()

        // Location has to be enabled and permitted, and Play services available.
        val client = withContext(Dispatchers.IO) {
            if (!LocationUtil.isLocationEnabled(context)) {
                return@withContext null
            }
            if (!core.permissionManager.isGranted()) {
                return@withContext null
            }
            if (!LauncherUtil.isGooglePlayServicesAvailable(context)) {
                return@withContext null
            }
            LocationServices.getFusedLocationProviderClient(context)
        } ?: return null

        // A current or recent fix is tried first. Only if it is missing is an explicit request
        // with a timeout made, unless power saving is on.
        val location = LocationUtil.getCurrentLocation(client)
        if (location != null) {
            return location
        }

        // No explicit location request in power save mode.
        if (LauncherUtil.isPowerSaveMode(context)) {
            return null
        }

        val request = LocationUtil.createLocationRequest(recentlyLocated)
        return LocationUtil.requestLocationWithTimeout(client, request)
    }

    /**
     * Fetches weather for the saved location, or for the device location when
     * dynamic location is enabled and the device has moved far enough.
     */
    internal suspend fun calculateNewWeather(savedLocation: Coordinates): CachedWeather? {
        core.connectivity.awaitConnection()

        val location = if (settings.isLocationDynamic) getDynamicLocationIfTravelled(savedLocation) else null

        // AtomicReference lets CalculateNewWeatherCoroutine replace the coordinates and language.
        // Whatever it leaves is read back after it finishes.
        val resolved = AtomicReference<Coordinates?>(run {
            if (location != null) {
                return@run Coordinates(location.latitude.toFloat(), location.longitude.toFloat())
            }
            return@run savedLocation
        })

        val language = AtomicReference<String?>(settings.getLanguageOrDefault())

        val weather: CachedWeather? = withContext(Dispatchers.IO, CalculateNewWeatherCoroutine(this, resolved, language))

        // Recorded after the fetch, so it holds the coordinates actually requested.
        cachedLocation = resolved.get()
        if (location != null) {
            // The manager is only told about a new device location, never about the saved
            // fallback.
            settings.onLocationChanged(location)
        }
        return weather
    }

    /**
     * @param time current time in milliseconds
     */
    fun onRefreshTick(time: Long) {
        scheduleRefresh(time, true)
    }

    /**
     * Depending on the feature flag, this gives the configured list's entry at locationIndex or
     * the fetched conditions.
     */
    fun resolveCurrentWeather(): CurrentConditions? = if (FeatureFlags.usesLocalConditions()) loadCurrentWeather() else currentWeather

    /** Fetches the weather again (the controller's refresh). */
    fun notifyDataChanged() = fetchWeather()

    fun destroy() {
        // The job is cancelled first so no fetch result arrives after the listeners are removed.
        refreshJob?.cancel()
        requestLocation()
        core.controller.removeListener(this)
        core.preferences.unregisterOnSharedPreferenceChangeListener(this)
        if (settings.selectedProvider === this) {
            settings.selectedProvider = null
        }
    }

    fun nextLocation() {
        // The modulo wraps back to the first entry after the last. It depends on the list size at
        // call time.
        locationIndex = (locationIndex + 1) % settings.previewWeatherList().size
        view.notifyListeners()
    }

    override fun onTimeChanged(time: Long) = scheduleRefresh(time, false)

    override fun matches(choice: Choice): Boolean {
        // Only ENTER_LOCATION is supported; any other choice makes require throw
        // IllegalArgumentException.
        require(choice == Choice.ENTER_LOCATION)
        return core.weather.isLocationAllowed()
    }

    override fun resolve(choice: Choice, item: ActionRow.ItemHost): ActionRow {
        require(choice == Choice.ENTER_LOCATION)
        return ActionRow(item, R.string.weather_enter_location, iconRes = R.drawable.ic_location_on_24dp, onClick = { _, _ -> settings.showLocationDialog() })
    }

    public fun setCachedWeather(weather: CachedWeather?) {
        cachedResponse = weather
        val millis = System.currentTimeMillis()
        nextUpdateTime =
            if (weather != null) {
                // Mixed precipitation refreshes 30 minutes after the data timestamp, other weather
                // 60 minutes after. Null sets it to now, so the next tick fetches at once.
                weather.timestamp + if (weather.isMixedPrecipitation()) 30 * 60 * 1000L else 60 * 60 * 1000L
            } else {
                millis
            }
        setCurrentWeather(weather?.currentConditions(millis))
        changeListener?.onWeatherChanged()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            "dralalio.launcher.key.WEATHER_LANGUAGE" -> {
                // A language change drops the cache only when no explicit language is set.
                if (settings.language == null) {
                    clearCache()
                }
            }

            "dralalio.launcher.key.USE_METRIC_UNITS" -> {
                val weather = cachedResponse ?: return
                // A unit change updates the cached data in place and redraws without a network
                // call.
                weather.apparent = settings.isMetricUnits
                setCurrentWeather(weather.currentConditions(System.currentTimeMillis()))
            }

            "dralalio.launcher.key.WEATHER_LOCATION_LONG" -> {
                if (settings.getSavedLocation() == cachedLocation) {
                    // The location was changed to what is already being used.
                    return
                }

                clearCache()
                requestLocation()
            }
        }
    }

    internal suspend fun getDynamicLocationIfTravelled(savedLocation: Coordinates): Location? {
        val now = System.currentTimeMillis()

        // Only a timestamp in the past counts.
        val timestamp = settings.locationTimestamp
        // A timestamp in the future is treated as 0, so elapsed becomes large and a location
        // lookup follows.
        val lastTimestamp = if (timestamp < now) timestamp else 0L

        val elapsed = now - lastTimestamp
        // Example: checked 90 minutes ago, nothing happens. After 5 hours it counts as recently
        // located; after 30 hours it does not.
        if (elapsed < 2 * 60 * 60 * 1000L) {
            return null
        }

        val recentlyLocated = elapsed < 24 * 60 * 60 * 1000L
        val location = requestCurrentLocationSilently(context, recentlyLocated)
        if (location == null) {
            // After more than 14 days without a fix, with a real earlier check and power saving
            // off, the saved location is cleared.
            if (elapsed > 14 * 24 * 60 * 60 * 1000L &&
                lastTimestamp != 0L &&
                !LauncherUtil.isPowerSaveMode(context)
            ) {
                settings.clearLocation()
            }

            return null
        }

        // A fix older than the last check is treated as stale.
        if (location.time < lastTimestamp) {
            return null
        }

        val results = FloatArray(1)
        Location.distanceBetween(savedLocation.latitude.toDouble(), savedLocation.longitude.toDouble(), location.latitude, location.longitude, results)
        // Moves under 50,000 metres keep the saved location. Only the check time is stored, which
        // defers the next check by two hours.
        if (results[0] < 50000) {
            // Similar location; only record when it was checked.
            val editor = core.preferences.edit()
            editor.putLong("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP", now)
            editor.apply()
            return null
        }

        return location
    }

    companion object {
        /**
         * File name inside the app's cache directory, shared by the load, write and delete paths.
         */
        private const val CACHE_FILE = "weather2"

        /**
         * Language codes offered for weather descriptions.
         */
        val languages = arrayOf(
            "af",
            "al",
            "ar",
            "az",
            "bg",
            "ca",
            "cz",
            "da",
            "de",
            "el",
            "en",
            "es",
            "eu",
            "fa",
            "fi",
            "fr",
            "gl",
            "he",
            "hi",
            "hr",
            "hu",
            "id",
            "it",
            "ja",
            "kr",
            "la",
            "lt",
            "mk",
            "no",
            "nl",
            "pl",
            "pt",
            "pt_br",
            "ro",
            "ru",
            "se",
            "sk",
            "sl",
            "sp",
            "sr",
            "sv",
            "th",
            "tr",
            "ua",
            "uk",
            "vi",
            "zh_cn",
            "zh_tw",
            "zu"
        )
    }

    /**
     * The cache loads before the listeners register and scheduleRefresh runs, so the first check
     * sees the loaded nextUpdateTime. With no cache it is still 0, so a fetch starts at once.
     */
    init {
        settings.selectedProvider = this
        core.launch {
            if (!FeatureFlags.skipCacheLoad()) {
                val weather = withContext(Dispatchers.IO) { loadCachedWeather() }
                if (weather != null) {
                    setCachedWeather(weather)
                }
            }

            core.controller.addListener(this@WeatherProvider)
            core.preferences.registerOnSharedPreferenceChangeListener(this@WeatherProvider)
            requestLocation()
            scheduleRefresh(System.currentTimeMillis(), false)
        }
    }
}
