/*
 * Pins or unpins a launcher shortcut as a suspendable action that takes a coroutine scope. For
 * action type 0 when SdkVersionFlags.isAtLeastNougatMr1 is set, it hands the change to the
 * repository on the IO dispatcher. Otherwise it edits the local database on IO, records the edits
 * in an ItemChangeTracker, and dispatches them after leaving the IO block.
 */
package dralalio.launcher.shortcut

import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChangePinnedStateCoroutine(
    private val manager: ShortcutManager,
    private val item: ShortcutItem,
    private val pinned: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (item.actionType == 0 && SdkVersionFlags.isAtLeastNougatMr1) {
            withContext(Dispatchers.IO) {
                manager.repository.pinShortcut(item.packageUser(), item.shortcutId, pinned)
            }
        } else {
            val changes = withContext(Dispatchers.IO) {
                val changes = ItemChangeTracker(manager.launcher)
                val shortcuts = LauncherShortcuts(manager.launcher)
                val shortcutDao = manager.launcher.database.shortcutDao
                try {
                    if (pinned) {
                        val shortcut = shortcutDao
                            .getShortcutAt(item.toIdentifier().userId) ?: return@withContext changes
                        shortcuts.setSecondaryFlag(shortcut, pinned)
                        shortcutDao.updateShortcut(shortcut)
                        changes.addChange(ItemChangeTracker.ShortcutItemChange(item, shortcut), false)
                    } else {
                        val identifier = item.toIdentifier()
                        manager.launcher.database.apply {
                            sessionDao.removeSession(identifier.userId, 2)
                            saveDao.markDeleted(app.launcher.EntryKey(identifier.userId, 2), 1)
                        }

                        shortcutDao.removeShortcutsForUser(identifier.userId)
                        changes.markUpdated(identifier)
                    }
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                }
                changes
            }
            // This runs outside the IO block, in the context that invoke was called from.
            changes.dispatchChanges()
        }
    }
}
