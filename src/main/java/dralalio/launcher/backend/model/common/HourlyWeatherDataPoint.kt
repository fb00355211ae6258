/*
 * Holds one hourly forecast entry decoded with kotlinx.serialization from JSON keys such as "dt",
 * "temp" and "pop". A missing precipitation probability becomes 0 and a missing condition list
 * becomes empty. The class derives a millisecond timestamp, temperatures converted once on first
 * read, and a current condition. Equality, hashing and the text form use only the five constructor
 * values.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class HourlyWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    @SerialName("temp") val temperature: Float,
    @SerialName("feels_like") val feelsLike: Float,
    @SerialName("pop") val precipitationProbability: Float = 0f,
    private val weather: List<WeatherCondition> = emptyList()
) {

    // timestamp is in seconds
    val timestampMillis = timestamp * 1000

    /**
     * The conversion runs once on first access, with no locking, so instances are meant to be read
     * from a single thread.
     */
    val temperatureConverted: Float by lazy(LazyThreadSafetyMode.NONE) { temperature.toFahrenheit() }
    private val feelsLikeConverted: Float by lazy(LazyThreadSafetyMode.NONE) { feelsLike.toFahrenheit() }

    /**
     * This is the first listed condition, or null when the list is empty.
     */
    val currentCondition: WeatherCondition?
        get() = weather.firstOrNull()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HourlyWeatherDataPoint) return false

        if (timestamp != other.timestamp) return false
        // Using compareTo instead of == treats two NaN values as equal, which keeps equals
        // consistent with Float.hashCode.
        if (temperature.compareTo(other.temperature) != 0) return false
        if (feelsLike.compareTo(other.feelsLike) != 0) return false
        if (precipitationProbability.compareTo(other.precipitationProbability) != 0) return false
        if (weather != other.weather) return false

        return true
    }

    override fun hashCode(): Int {
        // The fields are combined in the same order equals checks them, so equal points always
        // give equal hashes.
        var result = timestamp.hashCode()
        result = 31 * result + temperature.hashCode()
        result = 31 * result + feelsLike.hashCode()
        result = 31 * result + precipitationProbability.hashCode()
        result = 31 * result + weather.hashCode()
        return result
    }

    override fun toString(): String {
        return "HourlyWeatherDataPoint(" +
                "timestamp=$timestamp, " +
                "temperature=$temperature, " +
                "feelsLike=$feelsLike, " +
                "precipitationProbability=$precipitationProbability, " +
                "weather=$weather)"
    }
}
