package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/**
 * The weather shown on the at-a-glance tile: a formatted temperature and a condition icon,
 * valid until [timeMillis].
 */
data class CurrentConditions(
    val timeMillis: Long,
    val temperature: String,
    @DrawableRes val icon: Int
) {

    /** Time in milliseconds until which these conditions are shown. */
    val timestamp: Long
        get() = timeMillis

    /**
     * The same value as temperature, already formatted for display.
     */
    val temperatureText: String
        get() = temperature

    /**
     * Loaded through the context's theme on each call.
     */
    fun getIcon(context: Context): Drawable? = ContextColors.getDrawable(context, icon)
}
