/*
 * Keeps the launcher's weather settings in shared preferences and runs the dialogs and location
 * lookups that fill them. saveLocation stores a location as a name, latitude, longitude and
 * timestamp, and getSavedLocation, hasSavedLocation and getLocationSummary read it back, with -1
 * marking no location. The location chooser starts at checkLocationServicesAndFetch, which needs a
 * network and a live activity. From there it goes either to the permission check and
 * requestCurrentLocation for the automatic mode, or to the address dialogs for a fixed one.
 * requestCurrentLocation suspends on location-settings callbacks and on the activity hub while the
 * system resolves the settings, and the companion maps numeric condition ids and precipitation
 * values to drawables and formatted strings.
 */
package weather

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.view.View
import androidx.core.content.edit
import app.launcher.ActivityEventHub
import dralalio.launcher.R
import app.launcher.Coordinates
import app.launcher.CurrentConditions
import app.launcher.AddressDialogAction
import app.launcher.AutomaticLocationPrompt
import app.launcher.DialogBuilder
import app.launcher.HelpTextBuilder
import app.launcher.LocationFixedDialog
import app.launcher.LocationSuccessListener
import app.launcher.PermissionState
import app.launcher.UnitsChoiceDialog
import app.launcher.WeatherProvider
import app.launcher.addTaskFlags
import dralalio.launcher.backend.model.common.WeatherCondition
import dralalio.launcher.backend.model.common.toFahrenheit
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LocationUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Wraps one FullCoreComponent. Settings are read from and written to host.preferences on every
 * access, so selectedProvider is the only value this class keeps in a field of its own.
 */
class WeatherManager(internal val host: FullCoreComponent)  {

    internal val context get() = host.context

    internal val preferences get() = host.preferences

    //region Initialization

    internal fun observeLocationChanges() {
        // Check location services for every activity reported by the hub
        host.appConfig.observe { reference ->
            checkLocationServicesAndFetch(reference)
        }
    }

    //endregion

    //region Location

    fun showLocationDialog() {
        // This overload takes no activity and shows the HelpTextBuilder dialog. The overload that
        // takes a WeakReference opens the location chooser instead.
        host.dialogManager.show(p = HelpTextBuilder(this))
    }

    /**
     * Accepts two numbers separated by a space and returns null for anything else. For example,
     * "48.85 2.35" gives Coordinates(48.85, 2.35), while "48.85,2.35" has no space and is
     * rejected, and "91 0" fails the range check.
     */
    internal fun parseCoordinates(input: String): Coordinates? {
        // Check the input is only numbers, spaces
        val fromSpaceCharacter = {
            val cleaned = input.any { it.isLetter() } == false
            val doFormat = input.contains(" ")
            cleaned && doFormat
        }
        // Rejecting every letter also excludes forms that toFloat would otherwise accept, such as
        // 1e5, NaN or Infinity. A space is required as well.
        if (!fromSpaceCharacter()) {
            return null
        }

        // Parse as float values
        val parsed = try {
            // The input is split on single spaces. A double or leading space leaves an empty
            // piece, its toFloat throws, and the whole input is rejected.
            input.split(" ").map { it.toFloat() }
        } catch (e: NumberFormatException) {
            return null
        }
        // Exactly two numbers are allowed, latitude first. "1 2 3" parses but is rejected here.
        if (parsed.size != 2) return null


        // Basic range check
        if (abs(parsed[0]) > 90 || abs(parsed[1]) > 180) return null

        // For example, "-33.9 151.2" passes both bounds (90 and 180) and becomes
        // Coordinates(-33.9, 151.2).
        return Coordinates(parsed[0], parsed[1])
    }

    /**
     * Non-suspending overload: a granted permission shows AutomaticLocationPrompt. The
     * one-argument suspend overload of the same name skips the permission request and looks the
     * location up directly.
     */
    internal fun checkLocationPermissionAndOpenRequestLocationDialog(
        location: WeakReference<BaseActivity>, openedFromSettings: Boolean
    ) {
        // If the activity has already been collected, nothing is requested.
        val activity = location.get() ?: return

        // The permission request suspends, so it runs in the activity's coroutine scope.
        activity.launch {
            val result = host.permissionManager.requestPermission(
                permission = Manifest.permission.ACCESS_FINE_LOCATION,
            )

            // Any other state, such as a plain denial, ends the flow without showing anything.
            when (result) {
                PermissionState.GRANTED -> {
                    showRequestLocationDialog(location, openedFromSettings)
                }
                PermissionState.DENIED_FOREVER -> {
                    // The host and the location-weather string resource go to the permission
                    // manager. This method shows no dialog itself in this case.
                    host.permissionManager.registerPermissionRequest(
                        component = host,
                        permission = Manifest.permission.ACCESS_FINE_LOCATION,
                        onGranted = R.string.dialog_permission_required_location_weather,
                    )
                }
                else -> Unit
            }
        }
    }

    /**
     * AutomaticLocationPrompt receives the same weak reference and the openedFromSettings flag
     * unchanged.
     */
    internal fun showRequestLocationDialog(location: WeakReference<BaseActivity>, openedFromSettings: Boolean) {
        host.dialogManager.show(
            p = AutomaticLocationPrompt(this, location, openedFromSettings)
        )
    }

    /**
     * Checks the device location settings first. If they fail with a resolvable error and
     * prompting is allowed, it waits for the system dialog and then calls itself once with
     * allowSettingsPrompt false, so the prompt appears at most once. It returns null when the
     * activity is gone, the settings cannot be or are not resolved, or the lookups find no
     * location.
     */
    internal suspend fun requestCurrentLocation(
        location: WeakReference<BaseActivity>,
        allowSettingsPrompt: Boolean = true,
    ): Location? {
        val activity = location.get() ?: return null

        val locationClient = LocationServices.getFusedLocationProviderClient(activity)
            ?: return null

        // The request built here is used only for the settings check. The lookup below builds a
        // fresh request of the same kind.
        val settingsRequestBuilder = LocationSettingsRequest.Builder().apply {
            addLocationRequest(LocationUtil.createLocationRequest())
        }

        // Resumes with null when the location settings are satisfied, else with the failure
        val settingsException = suspendCoroutine<Exception?> { cont ->
            val currentActivity = location.get()
            // A collected activity resumes with a NullPointerException. That exception is not
            // resolvable, so the check further down returns null.
            if (currentActivity == null) {
                cont.resume(NullPointerException())
            } else {
                // Success and failure both resume the same continuation. LocationFailureForwarder
                // hands the failure back as a value rather than throwing it, and it is registered
                // against currentActivity.
                LocationServices.getSettingsClient(currentActivity)
                    .checkLocationSettings(settingsRequestBuilder.build())
                    .addOnSuccessListener(LocationSuccessListener<Any>(cont as Continuation<Unit?>))
                    .addOnFailureListener(currentActivity, LocationFailureForwarder(cont))
            }
        }

        // When the settings are satisfied, a timed request is tried first, then
        // getCurrentLocation. If both give null, control falls to the next check, where a null
        // exception returns null without a prompt.
        if (settingsException == null) {
            LocationUtil.requestLocationWithTimeout(locationClient, LocationUtil.createLocationRequest())
                ?.let { return it }
            LocationUtil.getCurrentLocation(locationClient)?.let { return it }
        }

        // Only a resolvable failure can be fixed through the system dialog, and only on the first
        // pass. A NullPointerException from a collected activity, or a recursive call with
        // allowSettingsPrompt false, returns null here.
        if (settingsException !is ResolvableApiException || !allowSettingsPrompt) return null

        // Suspends until the hub delivers an activity result to PermissionResultListener. The
        // listener resumes with true only for request code 5403.
        val settingsResolved = suspendCancellableCoroutine<Boolean> { cont ->
            val currentActivity = location.get()
            if (currentActivity == null) {
                cont.resume(false)
            } else {
                val hub = host.appConfig
                // Has the same value as LOCATION_PERMISSION_RESULT_CODE, the code
                // PermissionResultListener compares against.
                val requestCode = 5403

                val listener = PermissionResultListener(hub, cont)

                // The listener is added before the resolution starts, so the result cannot arrive
                // before anyone is listening. On cancellation, RemoveListenerOnCancel detaches it
                // from the hub.
                hub.addListener(listener)
                cont.invokeOnCancellation(
                    RemoveListenerOnCancel(hub, listener)
                )

                // Opens the system dialog for turning location on. Its outcome comes back to the
                // activity as an activity result.
                settingsException.startResolutionForResult(currentActivity, requestCode)
            }
        }
        // A false result, from a collected activity or another request code, gives up without
        // retrying.
        if (!settingsResolved) return null

        // Retry ONCE after user enables location
        return requestCurrentLocation(location, allowSettingsPrompt = false)
    }

    /**
     * True only while weather is enabled and unlocked and no coordinates are saved, that is, while
     * either stored value is -1.
     */
    fun needsLocationPrompt(): Boolean = isEnabled() && !hasSavedLocation()

    /** Whether the home screen may ask for a location: weather is on and has none yet. */
    fun isLocationAllowed(): Boolean = needsLocationPrompt()

    /**
     * Entry point of the location chooser. Nothing is shown when the activity is gone or
     * finishing.
     */
    internal fun checkLocationServicesAndFetch(location: WeakReference<BaseActivity>) {
        // Without a network the chooser is skipped, and DialogSetupFunction fills a no-network
        // message dialog instead.
        if (!host.connectivity.isConnected()) {
            host.dialogManager.show(p = DialogSetupFunction)
            return
        }
        val activity: Activity? = location.get()
        // isFinishing keeps the chooser off a closing activity. The reference is read again at
        // launch, so if the activity is collected in between, the launch is simply skipped.
        if (activity != null && !activity.isFinishing) {
            location.get()?.launch(block = OpenLocationChooserCoroutine(location))
        }
    }

    /**
     * geocodeLocation calls LauncherUtil.checkNotMainThread, so the lookup is moved to
     * Dispatchers.Default and only the save happens back on the caller's context. A null locality
     * saves the location without a name.
     */
    internal suspend fun applyLocation(lat: Double, lng: Double) {
        val addressLocality = withContext(Dispatchers.Default) {
            geocodeLocation(lat, lng)?.locality
        }
        saveLocation(lat, lng, addressLocality)
    }

    /**
     * Returns the first address for the point, or null when no Geocoder is present, the lookup
     * throws, or it finds nothing.
     */
    internal fun geocodeLocation(latitude: Double, longitude: Double): Address? {
        LauncherUtil.checkNotMainThread()
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            // Asks for at most one result.
            geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns up to three matches and keeps only those with both coordinates and a non-empty
     * locality, so the list can be empty. Any exception gives null.
     */
    internal fun searchLocations(query: String): List<Address>? {
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            val addresses = geocoder.getFromLocationName(query, 3).filter {
                it.hasLatitude() && it.hasLongitude() && !it.locality.isNullOrEmpty()
            }
            addresses
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * The locality becomes the saved name. A null locality leaves the location unnamed, and
     * getLocationSummary then falls back to the formatted coordinates.
     */
    internal fun onAddressResolved(address: Address) {
        saveLocation(
            lat = address.latitude,
            lng = address.longitude,
            label = address.locality,
        )
    }

    //endregion

    /** The weather of the at-a-glance tile, while weather is shown there. */
    var selectedProvider: WeatherProvider? = null

    /**
     * Shows the current weather in the weather views of [view] (icon and temperature), if it has
     * them; without weather they are hidden. [lifecycleScope] is the scope of the dialog shown.
     */
    fun bind(view: View, @Suppress("UNUSED_PARAMETER") lifecycleScope: CoroutineScope) {
        // If the view lacks either weather view, the method returns here and leaves all visibility
        // unchanged.
        val iconView = view.findViewById<android.widget.ImageView>(R.id.weather_icon) ?: return
        val temperatureView = view.findViewById<android.widget.TextView>(R.id.weather_temperature) ?: return
        // A null provider, or a provider with no current weather, hides both views.
        val conditions = selectedProvider?.resolveCurrentWeather()
        val visibility = if (conditions != null) View.VISIBLE else View.GONE
        iconView.visibility = visibility
        temperatureView.visibility = visibility
        if (conditions != null) {
            iconView.setImageDrawable(conditions.getIcon(view.context))
            temperatureView.text = conditions.temperature
        }
    }

    /** Saves the place of [address] as the fixed location. */
    internal fun applyAddress(address: Address) = onAddressResolved(address)

    /** Saves the place of [address], found for the device's location. */
    internal fun saveAddressLocation(address: Address) = onAddressResolved(address)

    /** Saves [lat], [lng] as the fixed location, named [label]. */
    internal fun applyLocation(lat: Float, lng: Float, label: String?) = saveLocation(lat, lng, label)

    /** Opens the chooser of a fixed location (typed address or coordinates). */
    internal fun chooseLocation(location: WeakReference<BaseActivity>) = checkLocationServicesAndFetch(location)

    /** Opens the chooser of a fixed location, from the dialog that says the location is fixed. */
    internal fun showLocationDialog(location: WeakReference<BaseActivity>) = chooseLocation(location)

    /** Looks up the device's current location (asking to turn location on when it is off). */
    internal suspend fun checkLocationPermissionAndOpenRequestLocationDialog(
        location: WeakReference<BaseActivity>
    ): Location? = requestCurrentLocation(location)

    /** Whether the launcher may read the device's location. */
    internal fun hasLocationPermission(): Boolean =
        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED

    //region Location preferences

    internal fun getLocationSummary(): String {
        // Picks a label in order of preference: the saved name, then the formatted coordinates,
        // then the none summary when neither exists.
        val appContext = host.context
        val prefs = host.preferences
        val locationName = prefs.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
            ?: getSavedLocation()?.let { formatCoordinates(it) }
        if (locationName != null) {
            // A fixed location shows the name alone. An automatic one joins the automatic label
            // and the name through the concatenation_dot string.
            if (!host.preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)) {
                return locationName
            }
            return host.context.getString(
                R.string.concatenation_dot,
                appContext.getText(R.string.weather_location_automatic),
                locationName,
            )
        }
        return appContext.getString(R.string.pref_weather_location_summary_none)
    }

    /**
     * Writes each coordinate as its absolute value followed by a hemisphere letter; zero counts as
     * N or E.
     */
    internal fun formatCoordinates(latLng: Coordinates): String {
        val latitude = latLng.latitude
        val longitude = latLng.longitude

        val latitudeDirection = if (latitude >= 0F) "N" else "S"
        val longitudeDirection = if (longitude >= 0F) "E" else "W"

        // "00.00" pads the whole degrees to two digits and rounds to two decimals. The decimal
        // separator is replaced by the degree sign, so the two digits after ° are hundredths of a
        // degree.
        val formatter = DecimalFormat("00.00").apply {
            decimalFormatSymbols = decimalFormatSymbols.apply {
                decimalSeparator = '°'
            }
        }

        // For example, (48.8566, 2.3522) becomes "48°86'N 02°35'E", and (-33.87, 151.21) becomes
        // "33°87'S 151°21'E".
        return formatter.format(abs(latitude)) + "'" + latitudeDirection + " " + formatter.format(abs(longitude)) + "'" + longitudeDirection
    }

    internal fun saveLocation(lat: Double, lng: Double, label: String?) {
        // Coordinates are narrowed to Float because the preferences store floats.
        saveLocation(lat.toFloat(), lng.toFloat(), label)
    }

    private fun saveLocation(lat: Float, lng: Float, label: String?) {
        // All four values are written in one edit. A null label removes the name key, since
        // SharedPreferences treats a null string as removal.
        preferences.edit {
            putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", label)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", lat)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", lng)
            // The timestamp changes on every save, including the one made by clearLocation.
            putLong("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP", System.currentTimeMillis())
        }
    }

    /**
     * Reads 0 until a location has been saved at least once.
     */
    val locationTimestamp: Long
        get() = preferences.getLong("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP", 0L)

    /**
     * The location chooser opens this for the fixed-location choice, passing this manager and the
     * activity reference.
     */
    internal fun showLocationServicesDialog(location: WeakReference<BaseActivity>) {
        host.dialogManager.show(p = DialogBuilder(this, location))
    }

    internal fun showAddressDialog(location: WeakReference<BaseActivity>, address: Address?, latLng: Coordinates) {
        // AddressDialogAction receives the geocoded address, which may be null, together with the
        // coordinates it was looked up for.
        host.dialogManager.show(p = AddressDialogAction(this, address, latLng, location))
    }

    //endregion

    //region Other settings

    fun getLanguageOrDefault(): String {
        // The first call stores the detected language in preferences. Later locale changes
        // therefore keep the stored value until clearLanguage removes it.
        return language ?: detectDefaultLanguage().also {
            language = it
        }
    }

    /**
     * Setting null removes the key, just as clearLanguage does.
     */
    var language: String?
        get() = preferences.getString("dralalio.launcher.key.WEATHER_LANGUAGE", null)
        set(value) = preferences.edit {
            putString("dralalio.launcher.key.WEATHER_LANGUAGE", value)
        }

    fun clearLanguage() {
        preferences.edit { remove("dralalio.launcher.key.WEATHER_LANGUAGE") }
    }

    internal fun showLocationDeniedDialog(location: WeakReference<BaseActivity>) {
        host.dialogManager.show(p = LocationFixedDialog(this, location))
    }

    /**
     * Launches a fixed external activity by explicit component and returns whether it started.
     */
    fun openOtherWeatherApp(view: View?): Boolean {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(
                "uk.co.openweather",
                "uk.co.openweather.MainActivity"
            ))
        intent.addTaskFlags()
        // The source bounds come from the view, or are null when there is no view.
        intent.setSourceBounds(view?.getScreenBounds())

        // Falls back to the slide-in animation when no clip-reveal options are made for the view.
        val launchOptions = ViewAnimations.makeClipRevealOptions(view)
            ?: ViewAnimations.makeSlideInBottomOptions(context)

        // Any failure to start, such as the app not being installed, returns false instead of
        // throwing.
        return try {
            context.startActivity(intent, launchOptions)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A -1 in either coordinate counts as no saved location. clearLocation writes -1 to both.
     */
    fun getSavedLocation(): Coordinates? {
        with (host.preferences) {
            val latitude = getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1F)
            val longitude = getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1F)

            return if (latitude != -1F && longitude != -1F) {
                Coordinates(latitude, longitude)
            } else {
                null
            }
        }
    }

    /**
     * Both the stored switch, which defaults to off, and the purchase state must allow weather.
     */
    fun isEnabled(): Boolean {
        val enabled = preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)

        return enabled && host.purchaseManager.purchaseState.isWeatherUnlocked()
    }

    /**
     * Shares its key with the dynamic check in getLocationSummary.
     */
    var isLocationDynamic: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)
        set(value) = preferences.edit {
            putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", value)
        }

    /**
     * Only a fixed location is cleared. An automatic one stays saved.
     */
    fun clearStaticLocation() {
        if (getSavedLocation() != null && !isLocationDynamic) {
            clearLocation()
        }
    }

    private val isMetricCountry: Boolean
        get() {
            val countryCode = Locale.getDefault().country
            // Locales whose country is US, LR or MM default to imperial units. Every other country
            // defaults to metric.
            val usesImperial = arrayOf("US", "LR", "MM").contains(countryCode)
            return !usesImperial
        }

    internal fun hasSavedLocation(): Boolean {
        return getSavedLocation() != null
    }

    /**
     * The user's stored choice wins, and isMetricCountry supplies only the default.
     */
    val isMetricUnits: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", isMetricCountry)

    fun clearLocation() = saveLocation(-1F, -1F, null)

    /**
     * Matches the device locales against the languages the weather provider lists.
     */
    private fun detectDefaultLanguage(): String {
        val resources = context.resources
        val config = resources.configuration

        // From Nougat on, the full locale list is read in preference order. Earlier versions have
        // only the single configuration locale.
        val locales = if (SdkVersionFlags.isAtLeastNougat) {
            (0 until config.locales.size()).map { config.locales[it] }
        } else {
            listOf(config.locale)
        }

        // Locales are tried in order, and for each one the provider's languages in their listed
        // order. A language matches by bare language code or by language_country in lower case,
        // for example "pt_br" for pt-BR. The first match returns, so a later locale never
        // overrides an earlier one.
        for (locale in locales) {
            for (language in WeatherProvider.languages) {
                if (language == locale.language) {
                    return language
                }
                if (language == "${locale.language}_${locale.country.lowercase(Locale.ROOT)}") {
                    return language
                }
            }
        }

        // Returns "en" when no locale matches.
        return "en"
    }

    /**
     * Replaces the current dialog instead of stacking a new one, and opens with the current unit
     * choice.
     */
    fun showUnitsDialog() {
        val metricUnits = isMetricUnits
        host.dialogManager.replaceCurrent(
            SelectionDialog(
                host,
                UnitsChoiceDialog(
                    this,
                    metricUnits,
                )
            )
        )
    }

    suspend fun onLocationChanged(location: Location) {
        // The location is reverse-geocoded and saved as the new location, named by its locality.
        applyLocation(location.latitude, location.longitude)
    }

    /**
     * Temperatures are listed in metric and converted with toFahrenheit for imperial units, then
     * rounded by formatTemperature. Each icon goes through getWeatherIcon, so every sample id must
     * be handled there. "04dn" ends in 'n', so id 803 gets the night icon.
     */
    fun previewWeatherList(): List<CurrentConditions> {
        val metricUnits = isMetricUnits
        return mutableListOf(
            Pair(28.0F, WeatherCondition(800, "clear sky", "01d")),
            Pair(12.0F, WeatherCondition(501, "moderate rain", "10d")),
            Pair(12.0F, WeatherCondition(771, "squalls", "50d")),
            Pair(22.0F, WeatherCondition(800, "clear sky", "01n")),
            Pair(26.0F, WeatherCondition(802, "few clouds", "03d")),
            Pair(-2.0F, WeatherCondition(601, "snow", "13d")),
            Pair(17.0F, WeatherCondition(301, "drizzle", "09d")),
            Pair(10.0F, WeatherCondition(801, "few clouds", "02n")),
            Pair(32.0F, WeatherCondition(211, "thunderstorm", "11n")),
            Pair(18.0F, WeatherCondition(803, "overcast clouds", "04dn")),
            Pair(0.0F, WeatherCondition(611, "sleet", "13d")),
            Pair(3.0F, WeatherCondition(741, "fog", "50d")),
            Pair(16.0F, WeatherCondition(522, "heavy intensity shower rain", "09d")),
        ).map { (temperature, weatherCondition) ->
            CurrentConditions(
                timeMillis = 0L,
                temperature = formatTemperature(if (metricUnits) temperature else temperature.toFahrenheit()),
                icon = getWeatherIcon(weatherCondition),
            )
        }
    }

    //endregion

    companion object {
        /**
         * PermissionResultListener compares request codes against this value, and
         * requestCurrentLocation uses the same number.
         */
        const val LOCATION_PERMISSION_RESULT_CODE = 5403
        /**
         * The same key that isEnabled reads.
         */
        const val KEY_WEATHER_ENABLED = "dralalio.launcher.key.WEATHER_ENABLED"

        //region Range objects

        private val successRange = 200..299

        private val drizzleRange = 300..399

        /**
         * 511 lies in this range, so getWeatherIcon and getPrecipitationType test 511 first.
         */
        private val clientErrorRange = 500..599

        private val snowRange = 600..699

        private val atmosphereRange = 700..799

        /**
         * Starts at 801, which leaves 800 to its own case.
         */
        private val cloudRange = 801..809

        /**
         * Lies inside snowRange, so both mapping functions check it before snowRange.
         */
        private val sleetRange = 611..622

        //endregion

        //region Arrays

        private val drizzleCodes = arrayOf(500, 520)

        private val moderateRainCodes = arrayOf(501, 521, 531)

        private val heavyRainCodes = arrayOf(502, 522)

        private val squallAndTornadoCodes = arrayOf(771, 781)

        /**
         * Both ids also fall inside cloudRange, so getWeatherIcon tests these first.
         */
        private val cloudyCodes = arrayOf(802, 803)

        //endregion

        //region Weather icon mapping

        fun getWeatherIcon(condition: WeatherCondition): Int {
            // Cases are tested from top to bottom and the first hit wins, so specific ids come
            // before the ranges that contain them. For example, 500 gets light rain through
            // drizzleCodes, 504 moderate rain through clientErrorRange, 511 snow, 612 sleet ahead
            // of snowRange, 771 windy ahead of atmosphereRange, and 804 cloudy. An id in no case,
            // such as 100, throws SwitchCaseException.
            val id = condition.id
            return when {
                successRange.contains(id) -> R.drawable.ic_weather_thunderstorm

                drizzleRange.contains(id) || id in drizzleCodes ->
                    R.drawable.ic_weather_rain_light

                id in moderateRainCodes -> R.drawable.ic_weather_rain_moderate

                id in heavyRainCodes -> R.drawable.ic_weather_rain_heavy

                id == 511 -> R.drawable.ic_weather_snow

                clientErrorRange.contains(id) -> R.drawable.ic_weather_rain_moderate

                sleetRange.contains(id) -> R.drawable.ic_weather_sleet

                snowRange.contains(id) -> R.drawable.ic_weather_snow

                id in squallAndTornadoCodes -> R.drawable.ic_weather_windy

                atmosphereRange.contains(id) -> R.drawable.ic_weather_fog

                // For clear and cloud ids, the last character of the icon code picks day or night.
                // Any other last character throws.
                id == 800 -> when (condition.icon.last()) {
                    'd' -> R.drawable.ic_weather_clear
                    'n' -> R.drawable.ic_weather_clear_night
                    else -> throw SwitchCaseException("Invalid icon type ${condition.icon}")
                }

                id == 801 -> when (condition.icon.last()) {
                    'd' -> R.drawable.ic_weather_few_clouds
                    'n' -> R.drawable.ic_weather_few_clouds_night
                    else -> throw SwitchCaseException("Invalid icon type ${condition.icon}")
                }

                id in cloudyCodes -> when (condition.icon.last()) {
                    'd' -> R.drawable.ic_weather_broken_clouds
                    'n' -> R.drawable.ic_weather_broken_clouds_night
                    else -> throw SwitchCaseException("Invalid icon type ${condition.icon}")
                }

                cloudRange.contains(id) -> R.drawable.ic_weather_cloudy

                else -> throw SwitchCaseException(
                    "Unhandled weather ${condition.id} with icon ${condition.icon}"
                )
            }
        }

        //region Formatting for drawn weather

        /*
         * Formats a 0-1 chance as a percentage rounded to tens.
         * Chances below 25% are hidden unless precipitation is expected.
         */
        fun formatPrecipitationChance(value: Float, condition: WeatherCondition?): String? {
            // A null condition counts as no precipitation, so only the threshold applies. An
            // unhandled id throws from getPrecipitationType.
            val hasPrecipitation = if (condition == null)
                false
            else
                getPrecipitationType(condition) != PrecipitationType.NONE

            return formatPrecipitation(value, hasPrecipitation)
        }

        fun formatPrecipitation(value: Float, hasPrecipitation: Boolean): String? {
            // Rounds to the nearest ten. For example, 0.23 gives 2.3, rounded to 2, so 20, and
            // 0.25 gives 2.5, rounded up to 3, so 30. Because the result is always a multiple of
            // ten, the check below passes from 30% upward, that is, from 0.25 on.
            val percentage = value.times(10).roundToInt() * 10

            return if (percentage >= 25 || hasPrecipitation) {
                "${percentage}%"
            } else {
                null
            }
        }

        fun formatTemperature(value: Float): String {
            // roundToInt rounds halves up: 22.5 gives "23°" and -2.5 gives "-2°". No unit letter
            // is added.
            return "${value.roundToInt()}°"
        }

        fun getPrecipitationIcon(type: PrecipitationType, quantity: Float): Int {
            return when (type) {
                // NONE falls back to the plain cloud icon.
                PrecipitationType.NONE -> R.drawable.ic_weather_cloudy
                PrecipitationType.RAIN -> when {
                    // The bounds are inclusive: 2.5 is light, 5.0 and 7.6 are moderate, and 8.0 is
                    // heavy.
                    quantity <= 2.5f -> R.drawable.ic_weather_rain_light
                    quantity <= 7.6f -> R.drawable.ic_weather_rain_moderate
                    else -> R.drawable.ic_weather_rain_heavy
                }
                PrecipitationType.RAIN_AND_SNOW -> R.drawable.ic_weather_sleet
                PrecipitationType.SNOW -> R.drawable.ic_weather_snow
                PrecipitationType.RAIN_AND_THUNDER -> R.drawable.ic_weather_thunderstorm
            }
        }

        fun getWeatherStyle(context: Context): Int {
            // Chooses the light or dark weather style from ThemeManager's theme check.
            return if (ThemeManager.isLightTheme(context)) {
                R.style.weatherLight
            } else {
                R.style.weatherDark
            }
        }

        //endregion

        fun getPrecipitationType(condition: WeatherCondition) : PrecipitationType {
            // Uses the same order as getWeatherIcon but without the id arrays. Ids 500 to 599
            // other than 511 all give RAIN, 611 to 622 give RAIN_AND_SNOW, and 700 to 809 give
            // NONE. Unhandled ids throw the same exception.
            val id = condition.id
            return when {
                successRange.contains(id) -> PrecipitationType.RAIN_AND_THUNDER

                drizzleRange.contains(id) -> PrecipitationType.RAIN

                id == 511 -> PrecipitationType.SNOW

                clientErrorRange.contains(id) -> PrecipitationType.RAIN

                sleetRange.contains(id) -> PrecipitationType.RAIN_AND_SNOW

                snowRange.contains(id) -> PrecipitationType.SNOW

                atmosphereRange.contains(id) -> PrecipitationType.NONE

                id == 800 -> PrecipitationType.NONE

                cloudRange.contains(id) -> PrecipitationType.NONE

                else -> throw SwitchCaseException(
                    "Unhandled weather ${condition.id} with icon ${condition.icon}"
                )
            }
        }

        fun getPrecipitationTypeForTemperature(temperature: Float): PrecipitationType {
            // For example, 3.0 gives RAIN, 0.0 and 1.0 give RAIN_AND_SNOW, and -1.0 gives SNOW.
            return if (temperature > 2.4F)
                PrecipitationType.RAIN
            else if (temperature < -0.19999999F)
                PrecipitationType.SNOW
            else
                PrecipitationType.RAIN_AND_SNOW
        }

        //endregion

    }

    /**
     * Passed to invokeOnCancellation so that a cancelled wait no longer leaves the hub holding the
     * listener and its continuation.
     */
    private class RemoveListenerOnCancel(private val hub: ActivityEventHub, private val listener: PermissionResultListener) : (Throwable?) -> Unit {
        override fun invoke(e: Throwable?) {
            hub.removeListener(listener)
        }
    }

    /**
     * Waits for one activity result. The first result delivered, whatever its request code,
     * detaches the listener and resumes the continuation, and only LOCATION_PERMISSION_RESULT_CODE
     * resumes it with true.
     */
    class PermissionResultListener(
        private val hub: ActivityEventHub,
        private val continuation: CancellableContinuation<Boolean>
    ) : ActivityEventHub.ActivityListener {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ): Boolean {
            val result = when (requestCode) {
                LOCATION_PERMISSION_RESULT_CODE -> true
                else -> false
            }
            // Removing itself before resuming means a second result cannot resume the continuation
            // again, which would throw.
            hub.removeListener(this)
            continuation.resume(result)
            return result
        }

        /**
         * Permission results are ignored and never end the wait.
         */
        override fun onPermissionResult(
            activity: Activity,
            requestCode: Int,
            permission: String,
            granted: Boolean
        ): Boolean = false
    }

    /**
     * Runs in the activity's scope, started by checkLocationServicesAndFetch, and shows the choice
     * between an automatic and a fixed location.
     */
    private inner class OpenLocationChooserCoroutine(
        private val weakActivity: WeakReference<BaseActivity>
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // The Play Services check runs off the main thread. Without Play Services, the
            // automatic option is not offered.
            val hasGooglePlayServices = withContext(Dispatchers.Default) {
                LauncherUtil.isGooglePlayServicesAvailable(context)
            }

            host.dialogManager.show(SelectionDialog<Boolean>(host) { with(it) {
                setTitle(R.string.dialog_weather_location_title)
                addHeader(R.string.weather_location_notice)

                if (hasGooglePlayServices) {
                    singleSelection(true, R.string.weather_location_automatic)
                }
                singleSelection(false, R.string.weather_location_fixed)
                // Preselect the current mode once a location has been set
                if (this@WeatherManager.getSavedLocation() != null) {
                    updateSelection(this@WeatherManager.isLocationDynamic)
                }

                // true means automatic, and that path first asks for the fine location permission.
                // false opens the fixed-location dialog.
                configureSelection(
                    singleSelection = true,
                    onSelection = { isDynamic ->
                        if (isDynamic) {
                            checkLocationPermissionAndOpenRequestLocationDialog(weakActivity, openedFromSettings = true)
                        } else {
                            showLocationServicesDialog(weakActivity)
                        }
                    }
                )
            } })
        }
    }

    // HelpTextBuilder and DialogBuilder live in app/launcher/HelpTextBuilder.kt and DialogBuilder.kt

    object DialogSetupFunction : Function1<ActionDialog.Builder, Unit> {
        /**
         * Lets the object be passed wherever a builder function is expected, as dialogManager.show
         * does for the no-network message.
         */
        override fun invoke(builder: ActionDialog.Builder) {
            setupDialog(builder)
        }

        fun setupDialog(builder: ActionDialog.Builder) {
            builder.title(R.string.dialog_weather_location_title)
            builder.message(R.string.error_no_network)
            builder.positiveButton(R.string.button_okay)
        }
    }

    /**
     * Turns a failed settings check into the resumed value, so requestCurrentLocation can test it
     * instead of catching it.
     */
    class LocationFailureForwarder(private val continuation: Continuation<Exception?>) :
            com.google.android.gms.tasks.OnFailureListener {
        override fun onFailure(e: Exception) {
            continuation.resumeWith(Result.success(e))
        }
    }

    // Resolves the address at the chosen location's coordinates.
    inner class FixedLocationAddressCoroutine(private val location: Coordinates) :
            suspend (CoroutineScope) -> Address? {
        /**
         * geocodeLocation's main-thread check applies, so this must be invoked off the main
         * thread.
         */
        override suspend fun invoke(scope: CoroutineScope): Address? {
            return geocodeLocation(location.latitude.toDouble(), location.longitude.toDouble())
        }
    }

    // Looks up the addresses matching the entered query.
    inner class FixedLocationAddressesCoroutine(private val query: String) :
            suspend (CoroutineScope) -> List<Address>? {
        override suspend fun invoke(scope: CoroutineScope): List<Address>? {
            // Returns null when the geocoder throws, and an empty list when nothing usable
            // matches.
            return searchLocations(query)
        }
    }
}
