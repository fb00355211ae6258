/*
 * Runs one-time migration steps picked by comparing the stored versionCode against fixed
 * thresholds, then records newVersionCode in preferences. The blocks are checked independently and
 * in order, so an old install runs every block whose threshold it is below. The hidden-items read
 * is explicitly moved to Dispatchers.IO.
 */
package dralalio.launcher.core

import app.launcher.ReinitItemInfoTask
import dralalio.launcher.core.PackageUserKey
import app.launcher.ErrorReporter
import dralalio.launcher.shortcut.ShortcutSyncTask
import dralalio.launcher.util.SdkVersionFlags
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Upgrades stored data after the app was updated from an older version code. */
internal class VersionUpgradeTask(
    private val versionCode: Int,
    private val bootManager: AppComponent,
    private val newVersionCode: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // For example, versionCode 380 runs this block and all later ones, while 391 skips this
        // and the 390 block and starts at the 392 block.
        if (versionCode < 381) {
            bootManager.lockScreen.determineUseWorkaroundAutomatically()
        }

        if (versionCode < 390 && SdkVersionFlags.isAtLeastNougat) {
            // Maps the stored hidden entries to PackageUserKey pairs and returns to the caller's
            // context before the sync.
            val hiddenItems = withContext(Dispatchers.IO) {
                bootManager.database.hiddenItems.entries.map { PackageUserKey(it.packageName, it.user) }
                    .toList()
            }
            ShortcutSyncTask(
                bootManager,
                bootManager.widgetManager,
                hiddenItems,
                isNoLongerEnabled = true,
                isProfileDeleted = false
            ).sync()
        }

        if (versionCode < 392) {
            ReinitItemInfoTask(
                bootManager,
                ReinitItemInfoTask.ReinitType.APP_ALL_PROPERTIES,
                false
            ).doInBackground()
        }

        if (versionCode < 450) {
            val cacheDir = File(bootManager.context.cacheDir, "weather")
            // Exceptions are reported, not rethrown, so the version write below still runs.
            try {
                if (cacheDir.exists()) {
                    cacheDir.delete()
                }
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
        }

        // This is reached only if no earlier step threw; otherwise the old version code stays
        // stored. apply() writes asynchronously.
        bootManager.preferences.edit().putInt("dralalio.launcher.key.VERSION_NAME", newVersionCode).apply()
    }

}
