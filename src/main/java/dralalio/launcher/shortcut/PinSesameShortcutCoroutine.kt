/*
 * Pins one Sesame shortcut as a secondary launcher shortcut entity. On the IO dispatcher it builds
 * the entity for the optional component key and action, inserts it, reads its database id back and
 * records it in a change tracker. Errors are reported and swallowed. The tracker leaves the IO
 * block, and its changes are dispatched afterwards on the caller's context.
 */
package dralalio.launcher.shortcut

import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import app.launcher.ComponentKey as ItemKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

internal class PinSesameShortcutCoroutine(
        private val manager: ShortcutManager,
        private val shortcut: SesameShortcut,
        private val key: ItemKey?,
        private val action: ShortcutAction) : suspend (CoroutineScope) -> Unit {

    /** Pins for the app [app] (its activity of its user), or for no app. */
    constructor(manager: ShortcutManager, shortcut: SesameShortcut, app: app.launcher.AppInfo?, action: ShortcutAction) :
        this(manager, shortcut, app?.let {
            // The app's userId is passed to userForSerial to get the user for the key.
            ItemKey(it.packageName, it.className, manager.launcher.analytics2.userForSerial(it.userId))
        }, action)

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            val dao = manager.launcher.database.shortcutDao
            val tracker = ItemChangeTracker(manager.launcher)
            val shortcuts = LauncherShortcuts(manager.launcher)

            try {
                // Create the entity and set its secondary flag
                val entity = shortcuts.createEntity(shortcut, key, action)
                shortcuts.setSecondaryFlag(entity, true)

                // The id is then looked up by shortLabel and timestamp and stored in userId. A
                // missing id throws, so no change is tracked.
                dao.insertShortcut(entity)
                // The entity has to get its id back from the database
                entity.userId = dao.getIdByPackage(entity.shortLabel, entity.timestamp)
                        ?: throw IllegalStateException("id is null")
                tracker.addChange(ShortcutInfo(manager.launcher, entity))
            } catch (e: Exception) {
                // The error is not rethrown, so the tracker is still returned and dispatched even
                // when it has no change.
                ErrorReporter.recordException(e)
            }

            tracker
        }.dispatchChanges()
    }
}
