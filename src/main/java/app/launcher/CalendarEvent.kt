package app.launcher

/**
 * One instance of a calendar event, as read from the calendar provider's instances table.
 * [startDay] and [endDay] are Julian day numbers.
 */
open class CalendarEvent(
    val id: Long,
    val title: String,
    val beginMillis: Long,
    val endMillis: Long,
    val startDay: Int,
    val endDay: Int,
    val allDay: Boolean,
    val firstDayOfWeek: Int
) {

    /** The number of days the event reaches past its first day; 0 for an event within one day. */
    val dayFlag: Int
        get() = (endDay - startDay).coerceAtLeast(0)

    /** The text the at-a-glance tile shows for the event. */
    val summaryText: String
        get() = title

    /** Whether the tile's text for the event changes with the time: a timed event not over yet at [time]. */
    fun isShownAt(time: Long): Boolean = !allDay && time < endMillis

    /** The tile's time line: how soon the event begins, or its time range once it runs; none for all-day events. */
    fun formatTimeRange(now: Long): String? {
        if (allDay) return null
        if (now < beginMillis) {
            // Before the start this gives relative text such as "in 15 minutes", in whole minutes.
            return android.text.format.DateUtils.getRelativeTimeSpanString(
                beginMillis, now, android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
        }
        // From the start on, and also after the end, this gives the short time range in the device
        // locale, for example "9:00 AM – 10:30 AM".
        val format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
        return format.format(java.util.Date(beginMillis)) + " – " + format.format(java.util.Date(endMillis))
    }

    /** The key of this event instance for [CalendarFilter]: the event and its start. */
    fun exclusionKey(): String = "$id@$beginMillis"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The classes must match exactly, so a SimpleCalendarEvent never equals a CalendarEvent
        // with the same fields. This keeps equals symmetric across subclasses.
        if (other !is CalendarEvent || other.javaClass != javaClass) return false

        return id == other.id &&
                title == other.title &&
                beginMillis == other.beginMillis &&
                endMillis == other.endMillis &&
                startDay == other.startDay &&
                endDay == other.endDay &&
                allDay == other.allDay &&
                firstDayOfWeek == other.firstDayOfWeek
    }

    /**
     * Hashes the same fields that equals compares, so equal events share a hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + beginMillis.hashCode()
        result = 31 * result + endMillis.hashCode()
        result = 31 * result + startDay
        result = 31 * result + endDay
        result = 31 * result + allDay.hashCode()
        result = 31 * result + firstDayOfWeek
        return result
    }

    override fun toString(): String {
        return "${javaClass.simpleName}(id=$id, title=$title, begin=$beginMillis, end=$endMillis, " +
                "startDay=$startDay, endDay=$endDay, allDay=$allDay)"
    }
}
