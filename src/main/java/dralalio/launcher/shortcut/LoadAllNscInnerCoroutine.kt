/*
 * Rebuilds the stored shortcut table. It first removes the ids stored for user 0, after passing
 * them to the usage-stats source as type 2 keys. It then collects shortcuts from every user
 * handle, or below Nougat MR1 from UserProfiles.getApps, converts each one and inserts them all.
 * The shared flag is set to true only when both database steps succeed.
 */
package dralalio.launcher.shortcut

import android.os.UserHandle
import app.launcher.EntryKey
import app.launcher.logException
import dralalio.launcher.util.SdkVersionFlags
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class LoadAllNscInnerCoroutine(
        private val parent: LoadAllNscCoroutine,
        private val flag: AtomicReference<Boolean?>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val shortcuts = LauncherShortcuts(parent.manager.launcher)
        val dao = parent.manager.launcher.database.shortcutDao
        try {
            // Get the stored shortcut ids and remove them
            val ids = dao.getIdsForUser(0)

            if (ids.isNotEmpty()) {
                // Runs before the ids are deleted, so the usage-stats keys are updated while the
                // stored ids are still known.
                parent.manager.launcher.database.usageStatsSource.updateKeys(
                    ids.map { EntryKey(id = it, type = 2) }
                )

                dao.removeShortcutIds(ids)
            }
        } catch (e: Exception) {
            // A failed cleanup ends the load before anything is collected or inserted, and the
            // flag keeps its earlier value.
            e.logException()
            return
        }

        val userShortcuts = if (SdkVersionFlags.isAtLeastNougatMr1) {
            val userHandles = parent.manager.launcher.userManager.userHandles
            val shortcuts = mutableListOf<ShortcutInfo3>()

            // Shortcuts from each user are appended in the order the handles are returned.
            for (next in userHandles as Iterable<UserHandle>) {
                shortcuts.addAll(parent.manager.repository.getShortcutsForUser(next))
            }

            shortcuts
        } else {
            UserProfiles.getApps(parent.manager.launcher)
        }
        val entities = userShortcuts.map {
            shortcuts.fromAppInfo(it, false)
        }

        try {
            dao.insertShortcuts(entities)
        } catch (e: Exception) {
            // An insert failure is dropped without logging and leaves the flag unset.
            return
        }
        flag.set(true)
    }
}
