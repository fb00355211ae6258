package dralalio.launcher.core

import android.os.Build
import androidx.core.content.edit
import dralalio.launcher.util.SdkVersionFlags
import java.util.Locale

class SystemStateTracker(private val context: CoreComponent) {

    /**
     * The state is computed once per instance, so a locale or version change made afterwards is
     * not seen here.
     */
    private val currentState = computeState()

    private fun computeState(): String {
        val locale = when {
            SdkVersionFlags.isAtLeastNougat -> context.context.resources.configuration.locales.toLanguageTags()
            else -> Locale.getDefault().toString()
        }
        // For example, "en-US-120-33-1". Changing any part, including the trailing 1, makes every
        // stored state count as changed.
        return "$locale-${context.preferenceStore.versionCode}-${Build.VERSION.SDK_INT}-1"
    }

    fun hasStateChanged(): Boolean {
        // With nothing saved yet, the stored value is null, so the first run always counts as
        // changed.
        return currentState != context.preferences.getString(SAVED_STATE, null)
    }

    fun saveState() {
        if (!hasStateChanged()) return
        context.preferences.edit {
            putString(SAVED_STATE, currentState)
        }
    }

    /** The labels and icons were made again: the app list counts as read into the database now. */
    fun clock(): Long = recordUpdateTime(context)

    companion object {
        private const val SAVED_STATE = "dralalio.launcher.key.SYSTEM_STATE"
        private const val LAST_UPDATED_TIME_KEY = "dralalio.launcher.key.LAST_UPDATED_DB_TIME"

        fun recordUpdateTime(context: CoreComponent): Long {
            val currentTime = System.currentTimeMillis()
            context.preferences.edit {
                putLong(LAST_UPDATED_TIME_KEY, currentTime)
            }
            return currentTime
        }

        /** Records that the app list was read into the database now. */
        fun register(context: CoreComponent): Long = recordUpdateTime(context)

        /** Stores the system state (locale, version, SDK) the items were made for. */
        fun saveState(context: CoreComponent) = SystemStateTracker(context).saveState()

        /** When the app list was last read into the database. */
        fun currentState(context: CoreComponent): Long = getLastUpdateTime(context)

        fun getLastUpdateTime(context: CoreComponent): Long {
            val millis = context.preferences.getLong(LAST_UPDATED_TIME_KEY, 0)
            return when (millis) {
                // A 0 means no time was ever recorded. This read stores the current time and
                // returns it, so it writes as a side effect.
                0L -> recordUpdateTime(context)
                else -> millis
            }
        }
    }
}
