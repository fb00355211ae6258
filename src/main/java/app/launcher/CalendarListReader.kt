/*
 * Reads calendar rows from a cursor into the caller's list, appending one EventSource per row in
 * cursor order; invoke delegates to readCalendars.
 */
package app.launcher

import android.database.Cursor
import android.provider.CalendarContract

class CalendarListReader(
    private val calendars: ArrayList<CalendarManager.EventSource>
) : Function1<Cursor, Unit> {
    override fun invoke(cursor: Cursor) {
        readCalendars(cursor)
    }

    fun readCalendars(cursor: Cursor) {
        // Column indexes are looked up once, before the loop; moveToNext continues from the
        // cursor's current position.
        val colId = cursor.getColumnIndex(CalendarContract.Calendars._ID)
        val colTitle = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val colAccount = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
        while (cursor.moveToNext()) {
            val id = cursor.getLong(colId)
            // Null display or account names become empty strings.
            val title = cursor.getString(colTitle).orEmpty()
            val account = cursor.getString(colAccount).orEmpty()
            calendars.add(CalendarManager.EventSource(id, title, account))
        }
    }
}
