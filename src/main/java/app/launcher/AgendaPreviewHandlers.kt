package app.launcher

import android.Manifest
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import java.util.Date
import kotlinx.coroutines.launch

/** The preference that shows the next calendar event on the at-a-glance tile. */
private const val KEY_CALENDAR_EVENTS_ENABLED = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED"

/**
 * Fills the at-a-glance preview of the "events on the home screen" dialog: the clock, and a
 * sample event where the date would be.
 */
class DialogContentBinder(
    @Suppress("unused") private val owner: AgendaPreviewDialog
) : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, content: View) {
        val context = content.context
        content.findViewById<TextView>(R.id.clock).text = DateFormat.getTimeFormat(context).format(Date())
        content.findViewById<TextView>(R.id.date).text =
            context.getString(R.string.calendar_preview_event_movie_night)
        // Weather and battery are hidden, so the preview shows only the clock and the sample
        // event.
        content.findViewById<View>(R.id.weather_icon).visibility = View.GONE
        content.findViewById<View>(R.id.weather_temperature).visibility = View.GONE
        content.findViewById<View>(R.id.battery_icon).visibility = View.GONE
        content.findViewById<View>(R.id.battery_text).visibility = View.GONE
    }
}

/** Turns the events on the home screen on, asking for the calendar permission first. */
class PermissionClickHandler(
    @Suppress("unused") private val owner: AgendaPreviewDialog
) : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        val launcher = dialog.coreHost
        dialog.coroutineScope.launch {
            // Suspends until the permission request is answered.
            val state = launcher.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)
            // Only a grant turns the events on. A plain denial stores nothing and leaves the
            // dialog open.
            if (state == PermissionState.GRANTED) {
                launcher.preferences.edit { putBoolean(KEY_CALENDAR_EVENTS_ENABLED, true) }
                dialog.dismiss()
            } else if (state == PermissionState.DENIED_FOREVER) {
                // A permanent denial does not set the preference. The request goes to
                // calendarManager instead, and the dialog closes.
                launcher.calendarManager.requestCalendarPermission()
                dialog.dismiss()
            }
        }
    }
}

/** Turns the events on the home screen off. */
class DisableClickHandler(
    @Suppress("unused") private val owner: AgendaPreviewDialog
) : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        dialog.coreHost.preferences.edit { putBoolean(KEY_CALENDAR_EVENTS_ENABLED, false) }
        dialog.dismiss()
    }
}
