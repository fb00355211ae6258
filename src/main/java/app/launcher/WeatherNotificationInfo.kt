package app.launcher

import android.content.Context

/**
 * The calendar event the at-a-glance tile shows now: the first of [events], the events going on
 * (or about to) at the time it was made. At [timestamp] the selection changes and is made again.
 */
class WeatherNotificationInfo(
    @Suppress("UNUSED_PARAMETER") context: Context,
    clockSettings: ClockSettings,
    val events: List<CalendarEvent>,
    val timestamp: Long
) : CalendarEvent(
    events.first().id,
    events.first().title,
    events.first().beginMillis,
    events.first().endMillis,
    events.first().startDay,
    events.first().endDay,
    events.first().allDay,
    clockSettings.firstDayOfWeek()
) {
    /**
     * [events] must not be empty, because the constructor reads its first element. Beyond what the
     * superclass compares, equality also needs the same event list and timestamp.
     */
    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) return false
        other as WeatherNotificationInfo
        return events == other.events && timestamp == other.timestamp
    }

    /**
     * Combines the same fields that equals compares.
     */
    override fun hashCode(): Int = 31 * (31 * super.hashCode() + events.hashCode()) + timestamp.hashCode()
}
