package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class DailyWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    /** Sunrise, in seconds. */
    val sunrise: Long = 0L,
    /** Sunset, in seconds. */
    val sunset: Long = 0L,
    /** The day's temperature range, in degrees Celsius. */
    @SerialName("temp") val temperature: Temperature,
    /** Chance of precipitation, 0-1. */
    @SerialName("pop") val precipitation: Float = 0f,
    private val weather: List<WeatherCondition> = emptyList()
) {

    // timestamp is in seconds
    @Transient
    val timestampMillis = timestamp * 1000

    /** The day's temperature range, in degrees Fahrenheit. */
    val temperatureConverted: Temperature
        get() = Temperature(min = temperature.min.toFahrenheit(), max = temperature.max.toFahrenheit())

    /** The day's range in the metric units (Celsius), as the calendar dialog reads it. */
    val night: Temperature
        get() = temperature

    /** The day's range in the imperial units (Fahrenheit), as the calendar dialog reads it. */
    val day: Temperature
        get() = temperatureConverted

    /**
     * Null when the day lists no condition; only the first one is used.
     */
    val weatherCondition: WeatherCondition?
        get() = weather.firstOrNull()

    val condition: WeatherCondition?
        get() = weatherCondition

    /**
     * Converted with toFahrenheit: min 10 and max 20 °C become 50 and 68 °F.
     */
    @Serializable
    data class Temperature(
        val min: Float,
        val max: Float
    )
}
