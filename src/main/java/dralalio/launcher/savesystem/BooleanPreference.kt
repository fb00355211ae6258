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

    /**
     * The header titles of the search results and of the "Add shortcut" page: no title is stored for them, so their
     * headers are blank, as the all-apps header (ShortcutCallback.getAppOrder).
     */
    val appsTitle: CharSequence? get() = null

    /**
     * Null, like appsTitle: no title is stored for it.
     */
    val showLabels: CharSequence? get() = null

    /** The day label of an agenda header: the weekday and the date, in the current locale. */
    fun formatDayLabel(timeMillis: Long): String =
        SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date(timeMillis))

    /** The highest height of the details dialog's content: most of the screen */
    val appConfig: Int
        get() = (android.content.res.Resources.getSystem().displayMetrics.heightPixels * 0.8f).toInt()

    /** Where the details dialog's content ([contentHeight] high) goes: centred on [anchorY], kept on the screen */
    fun computeContentY(anchorY: Int, contentHeight: Int): Int {
        val screenHeight = android.content.res.Resources.getSystem().displayMetrics.heightPixels
        // For example, with a 2000 px screen and a 400 px content: anchor 100 gives -100, raised
        // to 0; anchor 1900 gives 1700, lowered to 1600. Content taller than the screen goes to 0.
        return (anchorY - contentHeight / 2).coerceIn(0, maxOf(0, screenHeight - contentHeight))
    }

    /** A date (with its time) of an event's range, in the current locale's medium form. */
    fun formatDate(timeMillis: Long): String =
        java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, Locale.getDefault())
            .format(Date(timeMillis))
}
