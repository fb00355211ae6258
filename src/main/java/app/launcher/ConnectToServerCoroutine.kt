package app.launcher

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches new weather for [savedLocation] (or the device's location, when it moves with the
 * device) and hands it to [provider]; without an answer the cached weather stays.
 */
internal class ConnectToServerCoroutine(
    private val provider: WeatherProvider,
    private val savedLocation: Coordinates
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope goes unused. A null answer leaves the cached weather in place rather than clearing
     * it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val weather = provider.calculateNewWeather(savedLocation)
        if (weather != null) {
            provider.setCachedWeather(weather)
        }
    }
}
