/*
 * Each package change is looked up by package name and user id in the item, shortcut and widget
 * stores, and the matching ids are collected as typed entry keys. Item and shortcut rows are
 * deleted along the way, while widget ids are only collected. All collected keys are then removed
 * from session data and passed to a change tracker, whose changes are dispatched after the IO work
 * ends. Work begins as soon as the object is constructed.
 */
package app.launcher

import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Removes the stored entries of the given packages on a background dispatcher
 * and then dispatches the resulting item changes.
 */
class RemoveDeleteTask(
    private val context: FullCoreComponent,
    private val items: List<PackageChange>,
) {
    private fun collectRemovals(): ItemChangeTracker {
        val database = context.database
        val toRemove = mutableListOf<EntryKey>()
        val tracker = ItemChangeTracker(context)

        // Remove all entries attached to the given packages from the database
        for (item in items) {
            val itemName = item.packageName
            val userId = item.userId
            // Each store has its own try block, so a failure is only reported and the remaining
            // lookups for the same package still run.
            try {
                val dao = database.itemDao
                dao.findIdsForName(itemName, userId)
                    .takeIf { it.isNotEmpty() }
                    ?.let { ids ->
                        val entries = ids.map { EntryKey(id = it, type = 0) }
                        // Keys are added before the delete, so they stay in toRemove even if
                        // deleteIds throws.
                        toRemove.addAll(entries)
                        dao.deleteIds(ids)
                        database.saveDataDao.setFlags(entries.map { it.id }, 1)
                    }
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }

            try {
                val dao = database.shortcutDao
                dao.getIdsForPackage(itemName, userId)
                    .takeIf { it.isNotEmpty() }
                    ?.let { ids ->
                        toRemove.addAll(ids.map { EntryKey(id = it, type = 2) })
                        dao.deleteIds(ids)
                    }
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }

            try {
                database.widgetDao.findWidgetIds(itemName, userId)
                    .takeIf { it.isNotEmpty() }
                    ?.let { ids ->
                        toRemove.addAll(ids.map { EntryKey(id = it, type = 1) })
                    }
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
        }

        // This runs once after the loop, with the keys from every package.
        try {
            database.sessionDataDao.deleteEntries(toRemove)
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }

        // The tracker receives every collected key, even if the session-data delete failed.
        tracker.removeItems(toRemove)
        return tracker
    }

    val job: Job

    init {
        // collectRemovals runs on the IO dispatcher, and dispatchChanges runs back in the
        // launching context. Callers can use job to cancel or await the whole task.
        job = context.launch {
            withContext(Dispatchers.IO) {
                collectRemovals()
            }.dispatchChanges()
        }
    }
}
