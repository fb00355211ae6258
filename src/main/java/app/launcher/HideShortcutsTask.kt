package app.launcher

import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HideShortcutsTask(
    private val launcher: FullCoreComponent,
    private val items: List<PackageChange>
) {

    init {
        launcher.launch {
            withContext(Dispatchers.IO) {
                collectHiddenItems()
            }.dispatchChanges()
        }
    }

    // Removes the stored entries of the given packages and collects the resulting changes.
    internal fun collectHiddenItems(): ItemChangeTracker {
        val db = launcher.database
        val launcherApps = launcher.launcherApps
        val tracker = ItemChangeTracker(launcher)
        val sessions = mutableListOf<HiddenEntry>()
        for ((packageName, user) in items) {
            ErrorReporter.runCatching {
                val itemDao = db.itemDao
                val entryDao = itemDao.findEntries(packageName, user).takeIf { it.isNotEmpty() }
                if (entryDao != null) {
                    val initializer = AppEntityInitializer(launcher)
                    for (id in entryDao) {
                        if (launcherApps.getApp(id.appKey, false) != null) {
                            initializer.setArchived(id, true)
                            tracker.updated(HiddenEntry(id.appKey, 0))
                        }
                    }
                    itemDao.deleteAll(entryDao)
                }
            }
            ErrorReporter.runCatching {
                val shortcutDao = db.shortcutDao
                shortcutDao.getIdsForPackage(packageName, user)
                    .takeIf { it.isNotEmpty() }
                    ?.let { it ->
                        sessions.addAll(it.map { entity ->
                            HiddenEntry(entity, 2)
                        })
                        shortcutDao.deleteIds(it)
                    }
            }
            ErrorReporter.runCatching {
                db.widgetDao.getIdsForPackage(packageName, user)
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        sessions.addAll(it.map { entity ->
                            HiddenEntry(entity, 1)
                        })
                    }
            }
        }
        ErrorReporter.runCatching {
            db.sessionDao.deleteAll(sessions)
        }
        tracker.removeItems(sessions)

        return tracker
    }
}
