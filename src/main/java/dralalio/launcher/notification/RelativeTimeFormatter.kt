/*
 * Turns a target time into a short relative label measured against the referenceTime fixed at
 * construction, choosing minutes, hours, days or 52-week years by the size of the gap. format
 * caches the last label and recomputes only once the target passes nextUpdate, which each branch
 * of formatRelative sets to the point where its label would change. showDayNames switches gaps
 * under a day to day-level labels, and showClockTime makes past hour-range targets show
 * referenceTime as a clock time.
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Time
import app.launcher.clearTime
import dralalio.launcher.R
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max

class RelativeTimeFormatter(
    private val context: Context,
    private val referenceTime: Long,
    private val showDayNames: Boolean = false,
    private val showClockTime: Boolean = false
) {
    /**
     * Starting at 0 means the first format call with any positive time computes a label.
     */
    private var nextUpdate: Long = 0
    private var cachedText: CharSequence = ""

    class DurationParts(val count: Int, val remainder: Long)

    companion object {
        /**
         * Both calendars use the default zone, so "same day" means the same local date.
         */
        private fun isSameDay(timestamp1: Long, timestamp2: Long): Boolean {
            val startCal = Calendar.getInstance()
            val endCal = Calendar.getInstance()
            startCal.timeInMillis = timestamp1
            endCal.timeInMillis = timestamp2
            return startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR) &&
                    startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)
        }

        /**
         * The zone offset is taken at each instant and divided to seconds. The result counts local
         * date boundaries: 23:00 to 01:00 the next day gives 1, although only two hours pass.
         */
        private fun julianDayDifference(timeZone: TimeZone, timestamp1: Long, timestamp2: Long): Int {
            return Time.getJulianDay(timestamp2, timeZone.getOffset(timestamp2) / 1000L) -
                    Time.getJulianDay(timestamp1, timeZone.getOffset(timestamp1) / 1000L)
        }
    }

    private fun formatRelative(context: Context, targetTime: Long): CharSequence {
        val duration = abs(targetTime - referenceTime)
        val text: String
        // A target equal to the reference counts as future.
        val isFuture = targetTime >= referenceTime

        // nextUpdate moves one calendar day past the target after clearTime is applied, so this
        // label is kept until then.
        if (showDayNames && duration < DateUtils.DAY_IN_MILLIS) {
            val targetCal = Calendar.getInstance()
            targetCal.timeInMillis = targetTime
            targetCal.clearTime()
            targetCal.add(Calendar.DAY_OF_YEAR, 1)
            nextUpdate = targetCal.timeInMillis
            return if (isSameDay(targetTime, referenceTime)) {
                context.getString(R.string.time_today)
            } else if (isFuture) {
                String.format(
                    context.resources.getQuantityString(R.plurals.duration_days_shortest, 1),
                    1
                )
            } else {
                context.getString(R.string.time_tomorrow)
            }
        }

        if (duration < DateUtils.MINUTE_IN_MILLIS) {
            text = context.resources.getString(R.string.now_string_shortest)
            // For a 20 s gap, divide gives remainder 20000, so nextUpdate is target + 20000 in the
            // past case and target + 40000 in the future case.
            nextUpdate = divide(duration, DateUtils.MINUTE_IN_MILLIS).remainder.let { if (isFuture) DateUtils.MINUTE_IN_MILLIS - it else it } + targetTime
        } else if (duration < DateUtils.HOUR_IN_MILLIS) {
            val parts = divide(duration, DateUtils.MINUTE_IN_MILLIS)
            val count = parts.count
            nextUpdate = (if (isFuture) DateUtils.MINUTE_IN_MILLIS - parts.remainder else parts.remainder) + targetTime
            text = String.format(
                context.resources.getQuantityString(
                    if (isFuture) R.plurals.duration_minutes_shortest else R.plurals.duration_minutes_shortest_future,
                    count
                ), count
            )
        } else if (duration < DateUtils.DAY_IN_MILLIS) {
            val parts = divide(duration, DateUtils.HOUR_IN_MILLIS)
            val count = parts.count
            nextUpdate = (if (isFuture) DateUtils.HOUR_IN_MILLIS - parts.remainder else parts.remainder) + targetTime

            // nextUpdate is already set, so this clock label is cached like the others.
            if (showClockTime && !isFuture) {
                val format =
                    if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
                return DateFormat.format(format, referenceTime)
            }
            text = String.format(
                context.resources.getQuantityString(
                    if (isFuture) R.plurals.duration_hours_shortest else R.plurals.duration_hours_shortest_future,
                    count
                ), count
            )
        } else if (duration < DateUtils.WEEK_IN_MILLIS * 52) {
            val timeZone = TimeZone.getDefault()
            // At least 1, so a gap of over a day that stays within one local date still reads as
            // one day.
            val dayDifference =
                max(
                    abs(julianDayDifference(timeZone, referenceTime, targetTime)),
                    1
                )
            // For a gap of 1.5 days spanning two dates: (1.5 − 2) × day = −12 h, so nextUpdate is
            // target − 12 h.
            nextUpdate = targetTime + ((duration / DateUtils.DAY_IN_MILLIS.toDouble() - dayDifference) * DateUtils.DAY_IN_MILLIS).toLong()
            text = if (dayDifference == 1 && !isFuture) {
                context.getString(R.string.time_tomorrow)
            } else {
                String.format(
                    context.resources.getQuantityString(
                        if (isFuture) R.plurals.duration_days_shortest else R.plurals.duration_days_shortest_future,
                        dayDifference
                    ), dayDifference
                )
            }
        } else {
            // A year here is 364 days. A 400-day gap gives count 1 and a 36-day remainder.
            val parts = divide(duration, DateUtils.WEEK_IN_MILLIS * 52)
            val count = parts.count
            nextUpdate = (if (isFuture) DateUtils.WEEK_IN_MILLIS * 52 - parts.remainder else parts.remainder) + targetTime
            text = String.format(
                context.resources.getQuantityString(
                    if (isFuture) R.plurals.duration_years_shortest else R.plurals.duration_years_shortest_future,
                    count
                ), count
            )
        }
        return text
    }

    /**
     * Splits through floating point: divide(150000, 60000) gives total 2.5, count 2 and remainder
     * 30000.
     */
    private fun divide(numerator: Long, denominator: Long): DurationParts {
        val total = numerator / denominator.toDouble()
        return DurationParts(total.toInt(), ((total - total.toInt()) * denominator).toLong())
    }

    /**
     * Uses the same strict test as format, so it tells whether the next format call will
     * recompute.
     */
    fun isAfterNextUpdate(targetTime: Long): Boolean {
        return targetTime > nextUpdate
    }

    /**
     * The current clock is the target, so the label shows the gap between now and referenceTime.
     */
    fun getCurrentText(): CharSequence {
        return format(System.currentTimeMillis())
    }

    fun format(targetTime: Long): CharSequence {
        // A target exactly at nextUpdate still returns the cached text.
        if (targetTime > nextUpdate) {
            cachedText = formatRelative(
                context,
                targetTime
            )
        }
        return cachedText
    }
}
