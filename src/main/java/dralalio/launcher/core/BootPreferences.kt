package dralalio.launcher.core

import android.content.SharedPreferences
import androidx.core.content.edit

/** What the boot keeps between starts: whether the first start finished, and what it found. */
class BootPreferences(private val preferences: SharedPreferences) {

    /** The number of apps the first start put on the list. */
    var entryCount: Int
        get() = preferences.getInt(KEY_ENTRY_COUNT, 0)
        set(value) = preferences.edit { putInt(KEY_ENTRY_COUNT, value) }

    /** Whether the first start was finished. */
    var booted: Boolean
        get() = preferences.getBoolean(KEY_BOOTED, false)
        set(value) = preferences.edit { putBoolean(KEY_BOOTED, value) }

    /** The data of the old versions was moved to the current storage. */
    fun finishMigration() = preferences.edit { putBoolean(KEY_MIGRATED, true) }

    /**
     * This is false until finishMigration runs, which includes a fresh install. No path in this
     * class sets it back to false.
     */
    val isMigrated: Boolean
        get() = preferences.getBoolean(KEY_MIGRATED, false)

    /** Forgets what the last start found (a regular start counts again). */
    fun clear() = preferences.edit { remove(KEY_ENTRY_COUNT) }

    /** Marks the first start as finished, as a regular start finds it. */
    fun reset() = preferences.edit { putBoolean(KEY_BOOTED, true) }

    /**
     * These strings name values already stored on the device. Renaming one makes existing installs
     * read the default (0 or false) again. Writes through edit {} apply asynchronously.
     */
    private companion object {
        const val KEY_ENTRY_COUNT = "dralalio.launcher.key.BOOT_ENTRY_COUNT"
        const val KEY_BOOTED = "dralalio.launcher.key.BOOTED"
        const val KEY_MIGRATED = "dralalio.launcher.key.MIGRATED_450"
    }
}
