package dralalio.launcher.savesystem

import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Values kept in the launcher's preferences that the core reads directly. */
class BooleanPreference(private val preferences: SharedPreferences) {

    /** The version code the stored data was last migrated to (see BootManager). */
    val versionCode: Int
        get() = preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0)

    /** The day label of an agenda header: the weekday and the date, in the current locale. */
    fun formatDayLabel(timeMillis: Long): String =
        SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date(timeMillis))

    /** A date (with its time) of an event's range, in the current locale's medium form. */
    fun formatDate(timeMillis: Long): String =
        java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, Locale.getDefault())
            .format(Date(timeMillis))
}
