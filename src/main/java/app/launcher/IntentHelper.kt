package app.launcher

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ServiceLocator
import java.util.Calendar

/** Builds the intents that open the calendar and the app's settings, and opens the agenda. */
class IntentHelper(val launcher: ServiceLocator) {

    /**
     * Read through the locator on each access instead of being kept here.
     */
    val context: Context
        get() = launcher.context

    /** Opens the calendar app at [time]. */
    fun createViewTimeIntent(time: Long = Calendar.getInstance().timeInMillis): Intent {
        // Builds CONTENT_URI/time/<ms>, the form calendar apps open at that moment.
        val builder = CalendarContract.CONTENT_URI.buildUpon()
        builder.appendPath("time")
        ContentUris.appendId(builder, time)
        return Intent(Intent.ACTION_VIEW).setData(builder.build())
    }

    /** Creates a new calendar event that starts at [time]. */
    fun createEventIntent(time: Long): Intent =
        Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time + 3600000L)

    /** Opens the default calendar app. */
    fun calendarIntent(): Intent =
        Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR)

    /** Opens the system page of this app, where its permissions are granted. */
    fun openAppSettings() {
        // The new-task flag lets the start work when the context is not an activity.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Starting can fail when no activity takes the intent. The error is recorded rather than
        // thrown, so this call never throws.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }
    }

    /** Shows the agenda dialog, with the weather of [weatherProvider] when it is on. */
    fun showCalendarAgenda(weatherProvider: WeatherProvider?) {
        (launcher as AppComponent).calendarManager.showCalendarAgenda(weatherProvider)
    }

    companion object {
        /**
         * Same as helper.calendarIntent().
         */
        fun createCalendarIntent(helper: IntentHelper): Intent = helper.calendarIntent()
    }
}
