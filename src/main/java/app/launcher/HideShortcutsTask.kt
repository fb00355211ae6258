/*
 * Clears stored launcher data for changed packages as soon as the object is constructed. The init
 * block runs collectHiddenItems on the IO dispatcher, then passes the returned tracker to
 * dispatchChanges in the launcher's own coroutine context. For each package, item entries whose
 * activity still resolves are kept as archived and the others are deleted. Shortcut and widget ids
 * are pooled, then removed from the session store and the tracker.
 */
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

    /** The item key of a stored app. */
    private val HiddenItem.appKey: Int get() = id

    /** The activity of a stored app if the system still lists it (an archived app keeps it). */
    private fun android.content.pm.LauncherApps.getApp(item: HiddenItem, requireEnabled: Boolean): android.content.pm.LauncherActivityInfo? {
        // Returns null when the stored user serial no longer maps to a user.
        val user = launcher.analytics2.userForSerial(item.user) ?: return null
        val intent = android.content.Intent(android.content.Intent.ACTION_MAIN)
            .setComponent(android.content.ComponentName(item.packageName, item.className))
        val info = resolveActivity(intent, user) ?: return null
        // With requireEnabled false, a disabled application still counts as present.
        return info.takeIf { !requireEnabled || it.applicationInfo.enabled }
    }

    // Removes the stored entries of the given packages and collects the resulting changes.
    internal fun collectHiddenItems(): ItemChangeTracker {
        val db = launcher.database
        val launcherApps = launcher.launcherApps
        val tracker = ItemChangeTracker(launcher)
        val sessions = mutableListOf<HiddenEntry>()
        for ((packageName, user) in items) {
            // Each step is wrapped separately, so a failure in one table does not skip the other
            // tables or later packages.
            ErrorReporter.runCatching {
                val itemDao = db.itemDao
                val entryDao = itemDao.findEntries(packageName, user).takeIf { it.isNotEmpty() }
                if (entryDao != null) {
                    val initializer = AppEntityInitializer(launcher)
                    val archived = mutableListOf<HiddenItem>()
                    for (id in entryDao) {
                        // Only entries whose activity still resolves are archived; the rest fall
                        // through to deletion below.
                        if (launcherApps.getApp(id, false) != null) {
                            initializer.setArchived(id, true)
                            tracker.updated(HiddenEntry(id.appKey, 0))
                            archived.add(id)
                        }
                    }
                    itemDao.insert(archived)
                    // List subtraction leaves exactly the entries that were not archived.
                    itemDao.deleteAll(entryDao - archived)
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
                        // Shortcut rows are deleted right away, after their ids are pooled.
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
        // Runs once after all packages, with every pooled shortcut and widget id.
        ErrorReporter.runCatching {
            db.sessionDao.deleteAll(sessions)
        }
        // The tracker reports these pooled entries as removed, alongside the archived updates
        // recorded earlier.
        tracker.removeItems(sessions)

        return tracker
    }
}
