package dralalio.launcher.core

import android.content.SharedPreferences

/** The launcher's settings, each read from the preferences when asked for. */
class LauncherPrefs(private val preferences: SharedPreferences) {

    /** A switch of the settings. */
    class Switch(private val preferences: SharedPreferences, private val key: String, private val default: Boolean) {
        /**
         * The value is read on every call, so a change made elsewhere shows at once.
         */
        fun getValue(): Boolean = preferences.getBoolean(key, default)

        /**
         * apply() writes to disk asynchronously, but later reads see the value at once.
         */
        fun setValue(value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    }

    /** Whether an app's shortcut list shows its pinned item and bound shortcuts before the system's ones. */
    fun getShortcutOrdering(): Switch = Switch(preferences, "dralalio.launcher.key.SHORTCUT_ORDERING", true)
}
