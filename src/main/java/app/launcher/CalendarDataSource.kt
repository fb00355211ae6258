package app.launcher

/**
 * What the calendar dialog lists: the forecast of [weatherProvider] (when weather is on) and the
 * coming days' events of [calendarManager] (when the calendar may be read).
 */
class CalendarDataSource(
    private val calendarManager: CalendarManager,
    private val weatherProvider: WeatherProvider?,
    private val hasCalendarAccess: Boolean
) {
    /** The forecast from now on, or null without weather. */
    val forecast: ForecastBundle?
        get() = weatherProvider?.cachedResponse?.buildSummary(System.currentTimeMillis())

    /** The events loaded by the last [refresh]. */
    var events: List<EventData> = emptyList()
        private set

    /** Reads the events again (blocking: call it off the main thread when it can wait). */
    fun refresh() {
        // Without calendar access the list is emptied instead of read, so the earlier events are
        // dropped too.
        events = if (hasCalendarAccess) calendarManager.getEventsForDay(DAYS) else emptyList()
    }

    companion object {
        /** The agenda shows today and the next six days. */
        const val DAYS = 7
    }
}
