package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope

/** Loads shared preferences. */
internal class BootSharedPreferencesLoader(private val context: Context) : suspend (CoroutineScope) -> SharedPreferences {

    /** Loads the default shared preferences. */
    override suspend operator fun invoke(scope: CoroutineScope): SharedPreferences {
        // Reading any key waits for the preferences file to finish loading from disk, so that wait
        // happens here rather than at a later first use.
        return PreferenceManager.getDefaultSharedPreferences(context).also { preferences ->
            // Reads the boot state once; the value itself is not used here.
            preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0)
        }
    }

}
