/*
 * Robolectric tests of the home screen's weather tile, driven through preferences and dialogs. A
 * local WeatherServer reads canned forecasts from a temporary JSON file, each entry keyed by
 * latitude and longitude, and the app's weather API URL preference is pointed at it. goOnline
 * gives the active network the internet capability, and proPurchase marks the pro in-app purchase
 * as owned. One test replaces the Geocoder so that an address search finds nothing. The last test
 * makes no purchase and checks that turning weather on opens the purchase screen instead.
 */
package weather

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit
import servers.weather.WeatherServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeatherTest {

    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Builds a forecast JSON: a current entry at the present time in seconds, plus three hourly
     * entries one to three hours ahead. All entries share the same temperature and condition, with
     * zero chance of rain.
     */
    private fun forecast(temp: Double, id: Int, description: String, icon: String): String {
        val now = System.currentTimeMillis() / 1000
        val condition = """[{"id": $id, "description": "$description", "icon": "$icon"}]"""
        val hourly = (1..3).joinToString(",") {
            """{"dt": ${now + it * 3600}, "temp": $temp, "feels_like": $temp, "pop": 0, "weather": $condition}"""
        }
        return """{"current": {"dt": $now, "temp": $temp, "feels_like": $temp, "weather": $condition}, "hourly": [$hourly]}"""
    }

    /**
     * Gives the active network the internet capability in the shadowed ConnectivityManager.
     */
    private fun goOnline() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * The pro in-app purchase is owned, with no subscription and nothing pending.
     */
    private val proPurchase = PurchaseFlags(hasProIap = true, hasProSub = false, autoRenewing = false,
        hasPending = false, noSubscription = true)

    @Test
    fun withAFixedLocationTheTileShowsTheServersWeatherForItInTheChosenUnits() {
        goOnline()

        val data = folder.newFile("forecast.json")
        // The second entry sits at other coordinates with 35 °C and a clear sky. If the app asked
        // for the wrong place, the tile would show 95° and a clear-sky icon instead.
        data.writeText("""[{"lat": 48.8566, "lon": 2.3522, "forecast": ${forecast(21.4, 500, "light rain", "10d")}},
            {"lat": 10.0, "lon": 10.0, "forecast": ${forecast(35.0, 800, "clear sky", "01d")}}]""")
        WeatherServer(data).use { server ->
            val activity = startHome()
            val component = activity.appComponent
            // The server URL, the fixed Paris coordinates and imperial units are written first.
            // The purchase state and the enable flag are written after them.
            component.preferences.edit()
                .putString("dralalio.launcher.key.WEATHER_API_URL", server.url)
                .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 48.8566f)
                .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 2.3522f)
                .putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)
                .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false)
                .apply()
            component.purchaseManager.setPurchaseState(proPurchase)
            component.preferences.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).apply()

            val temperature = { activity.findViewById<TextView>(R.id.weather_temperature) }
            assertTrue(waitUntil { temperature()?.visibility == View.VISIBLE })
            // 21.4 degrees Celsius in Fahrenheit: 70.5
            assertEquals("71°", temperature().text.toString())
            val icon = activity.findViewById<ImageView>(R.id.weather_icon)
            // Condition 500, "light rain", is drawn with the light-rain icon resource.
            assertEquals(R.drawable.ic_weather_rain_light, shadowOf(icon.drawable).createdFromResId)
        }
    }

    /** The clickable view that shows [text], the last one on the screen (the dialog on top). */
    private fun lastClickableWithText(activity: HomeActivity, text: String): View? {
        // Children are searched from last to first, so when a dialog repeats a label that is
        // already on screen, the dialog's copy is found first.
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(activity.window.decorView)
        while (view != null && !view.isClickable) view = view.parent as? View
        return view
    }

    @Test
    @Config(shadows = [NoPlaceGeocoderShadow::class])
    fun anAddressTheGeocoderCannotFindIsAnsweredWithNoResultsAndNoLocationIsSaved() {
        goOnline()
        // No location is saved before weather is enabled, which makes home show the card that asks
        // for one.
        val activity = startHome()
        val component = activity.appComponent
        component.purchaseManager.setPurchaseState(proPurchase)
        component.preferences.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).apply()

        // weather without a location: home shows the card asking for one; it opens the weather dialog
        fun tapText(text: String) {
            // The text is passed as the assertion message, so a failure names the label that never
            // appeared.
            assertTrue(text, waitUntil { lastClickableWithText(activity, text) != null })
            lastClickableWithText(activity, text)!!.performClick()
        }
        tapText(context.getString(R.string.weather_enter_location))
        tapText(context.getString(R.string.pref_weather_location))
        // Play services don't run here: the chooser offers only a fixed location
        val fixed = context.getString(R.string.weather_location_fixed)
        assertTrue(waitUntil { lastClickableWithText(activity, fixed) != null })
        // The automatic option is absent, so fixed is the only way to set a location.
        assertEquals(null, lastClickableWithText(activity, context.getString(R.string.weather_location_automatic)))
        tapText(fixed)

        assertTrue(waitUntil { activity.findViewById<EditText>(R.id.edit_text)?.isShown == true })
        val input = activity.findViewById<EditText>(R.id.edit_text)
        input.setText("Qwxzv Nowhere Street 99")
        // the search starts two seconds after the last key
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(waitUntil { input.error != null })

        assertEquals(context.getString(R.string.dialog_weather_location_no_results), input.error.toString())
        // The failed search leaves no saved location behind.
        assertEquals(null, component.weather.getSavedLocation())
    }

    @Test
    fun withoutAPurchaseEnablingTheWeatherOpensThePurchaseScreen() {
        // No purchase state is set here, unlike in the other two tests.
        val activity = startHome()
        waitUntil { activity.findViewById<View>(R.id.clock) != null }
        activity.findViewById<View>(R.id.clock).performLongClick()
        val weather = context.getString(R.string.pref_weather)
        assertTrue(waitUntil { lastClickableWithText(activity, weather) != null })
        lastClickableWithText(activity, weather)!!.performClick()
        val enable = context.getString(R.string.button_enable)
        assertTrue(waitUntil { lastClickableWithText(activity, enable) != null })
        lastClickableWithText(activity, enable)!!.performClick()
        // Peeking leaves the started intent queued, so the assertion below can still take it with
        // nextStartedActivity.
        waitUntil { shadowOf(activity.application).peekNextStartedActivity() != null }

        assertEquals("dralalio.launcher.purchase.ui.PurchaseProActivity",
            shadowOf(activity.application).nextStartedActivity?.component?.className)
        // The enable flag stays false, and the temperature view is not shown.
        assertFalse(activity.appComponent.preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false))
        assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.weather_temperature).visibility)
    }
}
