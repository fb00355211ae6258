package app.launcher

import dralalio.launcher.backend.model.common.DailyWeatherDataPoint
import dralalio.launcher.backend.model.common.HourlyWeatherDataPoint

/**
 * The forecast the calendar dialog shows, taken at [timestamp] and reaching to [endTime]
 * (milliseconds): the near-term slots, the hourly points in between and the daily points.
 */
data class ForecastBundle(
    val timestamp: Long,
    val endTime: Long,
    val frames: List<FrameMetrics>,
    val hourly: List<HourlyWeatherDataPoint>,
    val daily: List<DailyWeatherDataPoint>
) {
    /** The near-term slots. */
    val minutely: List<FrameMetrics>
        get() = frames

    /** The time the forecast was taken: the items of the dialog start after it. */
    val endMillis: Long
        get() = timestamp

    /** The end of the forecast range: daily items stop there. */
    val startMillis: Long
        get() = endTime
}
