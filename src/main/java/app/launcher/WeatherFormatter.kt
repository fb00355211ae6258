package app.launcher

import dralalio.launcher.backend.model.common.WeatherCondition
import weather.WeatherManager

/** The weather texts and icons of the calendar dialog, as [WeatherManager] formats them. */
object WeatherFormatter {

    /**
     * Formatting is done entirely by [WeatherManager]; this object adds no rules of its own.
     */
    fun formatTemperature(value: Float): String = WeatherManager.formatTemperature(value)

    /** A 0-1 chance of precipitation in a near-term slot, shown when it is likely or expected. */
    fun formatPrecipitationIntensity(value: Float, isPrecipitating: Boolean): String? =
        WeatherManager.formatPrecipitation(value, isPrecipitating)

    /** A 0-1 chance of precipitation, shown when it is likely or the condition brings some. */
    fun formatPrecipitation(value: Float, condition: WeatherCondition?): String? =
        WeatherManager.formatPrecipitationChance(value, condition)

    fun getWeatherIcon(condition: WeatherCondition): Int = WeatherManager.getWeatherIcon(condition)
}
