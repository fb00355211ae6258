package app.launcher

import androidx.annotation.DrawableRes

/**
 * One slot of the near-term weather forecast: from [startTime] to [endTime] (milliseconds) the
 * weather shows [icon] at [temperature], with a [precipitation] chance (0-1);
 * [isPrecipitating] tells whether precipitation is expected during the slot.
 */
data class FrameMetrics(
    @DrawableRes val icon: Int,
    val temperature: Float,
    val precipitation: Float,
    val isPrecipitating: Boolean,
    val startTime: Long,
    val endTime: Long
) {
    /** The start of the slot. */
    val time: Long
        get() = startTime
}
