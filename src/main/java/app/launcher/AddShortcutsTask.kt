/*
 * Reconciles stored launcher items with the activities currently reported for a list of
 * package/user pairs. Creating the object launches a coroutine that runs doInBackground on the IO
 * dispatcher and then calls dispatchChanges on the returned tracker. doInBackground first collects
 * the activities and deletes stored entries that no longer match any of them, then inserts or
 * updates an entry for each activity and merges its shortcuts through insertShortcuts. Every
 * change is recorded in one ItemChangeTracker, which is dispatched only after all the database
 * work has finished.
 */
package app.launcher

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.savesystem.Database
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.shortcut.UserProfiles
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddShortcutsTask(
    private val context: FullCoreComponent,
    private val activityLister: ShortcutCallback,
    private val packageUsers: List<ItemKey>
) {

    private val database: Database = context.database

    /**
     * Handle to the running work, so callers can join or cancel it.
     */
    val job: Job

    init {
        // The task starts as soon as it is created
        job = context.launch {
            // Database work runs on the IO dispatcher, and dispatchChanges only runs once the
            // tracker is complete.
            val tracker = withContext(Dispatchers.IO) {
                doInBackground()
            }
            tracker.dispatchChanges()
        }
    }

    /**
     * For one item, fetches the shortcuts of the component built from its packageName and url and
     * merges each one into the shortcut table. A shortcut matching a stored one on short label,
     * package and last-used value is updated; any other shortcut is inserted. Only updated
     * shortcuts that have an entry are reported to the tracker.
     */
    private fun insertShortcuts(
        tracker: ItemChangeTracker,
        item: HiddenItem
    ) {
        if (SdkVersionFlags.isAtLeastNougatMr1) {
            return
        }
        val shortcuts: List<ShortcutInfo3> = UserProfiles.getShortcutsFor(
            context,
            ComponentName(item.packageName, item.url)
        )
        val shortcutDao = database.shortcutDao()
        if (shortcuts.isEmpty()) {
            return
        }
        val mapper = ShortcutMapper(context)
        for (shortcut in shortcuts) {
            try {
                val newShortcut = mapper.fromAppInfo(shortcut, false)
                val storedShortcut = shortcutDao.getShortcut(
                    newShortcut.shortLabel,
                    newShortcut.packageName,
                    shortcut.lastUsed
                )
                if (storedShortcut != null) {
                    mapper.copyFields(storedShortcut, newShortcut)
                    shortcutDao.updateShortcut(newShortcut)
                    val entry = context.ratingPrompt.getShortcutEntry(storedShortcut.userId, false)
                    if (entry != null) {
                        // The flag is true only when the title differs from the stored one.
                        tracker.addChange(
                            ItemChangeTracker.ShortcutItemChange(entry, newShortcut),
                            newShortcut.title != storedShortcut.title
                        )
                    }
                } else {
                    shortcutDao.insertOrReplaceShortcut(newShortcut)
                }
            } catch (e: Exception) {
                ExceptionLogger.logException(e)
            }
        }
    }

    /**
     * Runs in two passes, removals first and then inserts and updates, and returns the tracker
     * without dispatching it.
     */
    suspend fun doInBackground(): ItemChangeTracker {
        val itemDao = database.itemDao()
        val tracker = ItemChangeTracker(context)
        val removedIds = ArrayList<Int>()
        val activities = ArrayList<LauncherActivityInfo>()
        for (packageUser in packageUsers) {
            val handle = context.analytics2.getUserHandle(packageUser.user)
            // If the user cannot be resolved, the activity list is empty, so every stored entry
            // for that pair is marked for removal below.
            val activityList = if (handle == null) {
                emptyList()
            } else {
                activityLister.getActivitiesForUser(
                    packageUser.packageName,
                    handle
                )
            }
            "packageUser: $packageUser activityList: $activityList"
            activities.addAll(activityList)
            val activityKeys = ArrayList<ActivityKey>(activityList.size)
            for (info in activityList) {
                activityKeys.add(ActivityKey(info))
            }
            // Stored items whose activity is gone get removed
            for (storedItem in itemDao.findEntries(packageUser.packageName, packageUser.user)) {
                if (!activityKeys.contains(ActivityKey(context, storedItem))) {
                    removedIds.add(storedItem.id)
                }
            }
        }
        // Each cleanup step has its own try, so a failure in one table still lets the other steps
        // and the tracker update run.
        if (removedIds.isNotEmpty()) {
            val hiddenEntries = ArrayList<HiddenEntry>(removedIds.size)
            for (id in removedIds) {
                // Every hidden entry uses 0 as its second value, matching the 0 passed to
                // removeItem.
                hiddenEntries.add(HiddenEntry(id, 0))
            }
            try {
                itemDao.deleteByIds(removedIds)
            } catch (e: Exception) {
                ExceptionLogger.logException(e)
            }
            try {
                database.sessionDao().deleteAll(hiddenEntries)
            } catch (e: Exception) {
                ExceptionLogger.logException(e)
            }
            try {
                val ids = ArrayList<Int>(hiddenEntries.size)
                for (entry in hiddenEntries) {
                    ids.add(entry.id)
                }
                ids.forEach { database.saveDao().removeItem(it, 0) }
            } catch (e: Exception) {
                ExceptionLogger.logException(e)
            }
            tracker.removeItems(hiddenEntries)
        }
        val initializer = AppEntityInitializer(context)
        // Covers the activities of every pair at once, after all removals are done.
        for (info in activities) {
            try {
                val appKey = AppKey(context.analytics2,
                    info
                )
                val existing = itemDao.findHiddenItem(
                    appKey.packageName,
                    appKey.userId,
                    appKey.name
                )
                val item = initializer.updateApp(info, existing, false)
                if (existing != null) {
                    "update ${item.title}: old flags = ${existing.flags}, new flags = ${item.flags}"
                    itemDao.deleteEntry(item)
                    val appShortcut = context.ratingPrompt.getAppShortcut(item.id, false)
                    if (appShortcut != null) {
                        // For example, flags 256 give 256 and 768 = 256, so flagged is 1; flags
                        // 1024 give 0, so flagged is 0.
                        val flagged = if (existing.flags and 768 != 0) 1 else 0
                        // A change is reported when the title changed or when any of those flag
                        // bits was set.
                        val changed = !(item.title == existing.title) || flagged != 0
                        tracker.addChange(
                            ItemChangeTracker.AppItemChange(appShortcut, item),
                            changed
                        )
                    } else {
                        tracker.addItem(AppShortcut(context, AppInfo(item)))
                    }
                } else {
                    "insert ${item.title}"
                    itemDao.insertEntry(item)
                    // The id is read back by package, url and key. A null result throws, and the
                    // catch below logs it and skips this activity, including its shortcuts.
                    val integer = itemDao.insertEntryId(
                            item.packageName,item.url,item.key
                        ) ?: throw RuntimeException("id was not updated")
                    item.setVersion(integer)
                    tracker.addItem(AppShortcut(context, AppInfo(item)))
                }
                // Runs for both inserted and updated items.
                insertShortcuts(tracker, item)
            } catch (e: Exception) {
                ExceptionLogger.logException(e)
            }
        }
        return tracker
    }
}
