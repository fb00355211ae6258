package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing weather key decodes as an empty list. dt, temp and feels_like are required.
 */
@Serializable
data class CurrentWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    @SerialName("temp") val temperature: Float,
    @SerialName("feels_like") val feelsLike: Float,
    val weather: List<WeatherCondition> = emptyList()
) {
    /** [timestamp] is in seconds. */
    val timestampMillis: Long
        get() = timestamp * 1000


    /** The current weather as an hourly data point, with the given chance of precipitation. */
    fun toHourly(precipitationProbability: Float): HourlyWeatherDataPoint {
        // The timestamp stays in seconds; only the precipitation chance is supplied by the caller.
        return HourlyWeatherDataPoint(
            timestamp = timestamp,
            temperature = temperature,
            feelsLike = feelsLike,
            precipitationProbability = precipitationProbability,
            weather = weather
        )
    }
}
