package app.launcher

import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the weather server for the forecast at [location] in [language] (off the main thread),
 * keeps the answer in the provider's cache file and returns it read; null when there is no
 * location or no good answer.
 */
internal class CalculateNewWeatherCoroutine(
    private val provider: WeatherProvider,
    private val location: AtomicReference<Coordinates?>,
    private val language: AtomicReference<String?>
) : suspend (CoroutineScope) -> CachedWeather? {

    override suspend fun invoke(scope: CoroutineScope): CachedWeather? {
        val coordinates = location.get() ?: return null
        val baseUrl = provider.core.preferences.getString(KEY_WEATHER_API_URL, null) ?: DEFAULT_URL
        // Four decimals in Locale.ROOT give a decimal point whatever the device locale, to about
        // 11 m; for example 52.520008 is sent as 52.5200.
        val url = baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("lat", String.format(Locale.ROOT, "%.4f", coordinates.latitude))
            .addQueryParameter("lon", String.format(Locale.ROOT, "%.4f", coordinates.longitude))
            .apply { language.get()?.let { addQueryParameter("lang", it) } }
            .build()
        val text = try {
            // execute blocks the calling thread. use closes the response on every path, the early
            // return included.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    return null
                }
                response.body?.string()
            }
        } catch (e: IOException) {
            logException(e)
            null
        } ?: return null
        val timestamp = System.currentTimeMillis()
        val weather = provider.parseWeather(text, timestamp) ?: return null
        // The text is written only after it parses, so text that does not parse is never cached.
        provider.writeCache(text)
        return weather
    }

    companion object {
        /** The preference that holds the weather server's URL. */
        const val KEY_WEATHER_API_URL = "dralalio.launcher.key.WEATHER_API_URL"
        private const val DEFAULT_URL = "https://weather-api.example/api/weather"

        /**
         * One client serves all requests and is built on first use.
         */
        private val client by lazy { OkHttpClient() }
    }
}
