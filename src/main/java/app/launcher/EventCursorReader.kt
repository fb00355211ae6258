/*
 * Turns event rows from a cursor into CalendarEvent objects tagged with the given calendarId and
 * appends them to the caller's list; invoke delegates to readEvents.
 */
package app.launcher

import android.database.Cursor

class EventCursorReader(private val calendarId: Int, private val events: MutableList<CalendarEvent>) : Function1<Cursor, Unit> {
    override fun invoke(cursor: Cursor) {
        readEvents(cursor)
    }

    fun readEvents(cursor: Cursor) {
        // Columns are found by literal name once, before iterating.
        val colId = cursor.getColumnIndex("event_id")
        val colTitle = cursor.getColumnIndex("title")
        val colBegin = cursor.getColumnIndex("begin")
        val colEnd = cursor.getColumnIndex("end")
        val colStartDay = cursor.getColumnIndex("startDay")
        val colEndDay = cursor.getColumnIndex("endDay")
        val colAllDay = cursor.getColumnIndex("allDay")
        while (cursor.moveToNext()) {
            // A null title becomes empty, and allDay counts as true for any nonzero value.
            val event = CalendarEvent(
                cursor.getLong(colId),
                cursor.getString(colTitle).orEmpty(),
                cursor.getLong(colBegin),
                cursor.getLong(colEnd),
                cursor.getInt(colStartDay),
                cursor.getInt(colEndDay),
                cursor.getInt(colAllDay) != 0,
                calendarId
            )
            // Skip duplicates and events the filter excludes
            if (! events.contains(event) && ! CalendarFilter.isExcluded(event.exclusionKey())) {
                // contains scans the whole list using CalendarEvent equality, so rows equal to
                // entries already present, even ones added before this call, are dropped.
                events.add(event)
            }
        }
    }
}
