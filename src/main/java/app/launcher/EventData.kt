/*
 * Extends the calendar event with its location and calendar colour, and exposes the inherited
 * times under the names the agenda reads. It opens the event in the calendar app. Equality and
 * hashing add the two new fields to the inherited ones.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.provider.CalendarContract
import android.view.View
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.util.ViewAnimations

/** A calendar event with the details the agenda shows: its location and its calendar colour. */
class EventData(
    id: Long,
    title: String?,
    beginMillis: Long,
    endMillis: Long,
    startDay: Int,
    endDay: Int,
    allDay: Boolean,
    val location: String?,
    val color: Int,
    firstDayOfWeek: Int
) : CalendarEvent(id, title.orEmpty(), beginMillis, endMillis, startDay, endDay, allDay, firstDayOfWeek) {

    val startTime: Long
        get() = beginMillis

    val endTime: Long
        get() = endMillis

    val isAllDay: Boolean
        get() = allDay

    /** The number of days the event reaches past its first day. */
    val count: Int
        get() = dayFlag

    /** The text shown under the title: the event's location. */
    val description: String
        get() = location.orEmpty()

    /** Opens this event in the calendar app, revealed from [view]. */
    fun openEvent(context: Context, view: View) {
        // The view intent points at the event's row in the calendar provider and carries its
        // times, so the calendar app shows that instance.
        val intent = Intent(Intent.ACTION_VIEW)
            .setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
            .addTaskFlags()
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // The source bounds are the view's rectangle in screen coordinates, built from its
        // on-screen top-left corner and its size.
        intent.sourceBounds = Rect(
            location[0], location[1],
            location[0] + view.width, location[1] + view.height
        )
        // A clip reveal from the view is used when one can be made, otherwise a slide in from the
        // bottom.
        val options = ViewAnimations.makeClipRevealOptions(view)
            ?: ViewAnimations.makeSlideInBottomOptions(context)
        // A missing calendar app and a refused launch each end in a short toast instead of a
        // crash.
        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.error_app_not_available, Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show()
        }
    }

    override fun equals(other: Any?): Boolean {
        // The parent's equality is checked first, then location and colour must match too.
        if (!super.equals(other)) return false
        other as EventData
        return location == other.location && color == other.color
    }

    override fun hashCode(): Int {
        // The same 31-multiplier scheme covers the fields equals compares, so equal events hash
        // equal.
        var result = super.hashCode()
        result = 31 * result + (location?.hashCode() ?: 0)
        result = 31 * result + color
        return result
    }
}
