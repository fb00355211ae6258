/*
 * Renames a launcher item. Building the task starts a coroutine on the component that runs execute
 * on the IO dispatcher, then dispatches the returned change tracker back in the component's own
 * context. execute branches on the item type: it loads the stored row by the item id, applies the
 * label through an initializer or mapper, and writes the row back. The companion's getLabel reads
 * the current label using the same type split, and any other item type ends in SwitchCaseException
 * on both paths.
 */
package app.launcher

import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.AppComponent
import dralalio.launcher.shortcut.ShortcutDao
import dralalio.launcher.shortcut.ShortcutEntity
import dralalio.launcher.shortcut.ShortcutItem
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RenameItemInfoTask(launcher: AppComponent, item: AppEntry, label: String?) {
    private val launcher: AppComponent
    private val item: AppEntry
    private val label: String?

    init {
        this.launcher = launcher
        this.item = item
        this.label = label
        // Work starts in init, so constructing the object is enough to trigger it. The database
        // write happens off the calling thread, and dispatchChanges runs only after execute
        // returns.
        launcher.launch {
            val applyTracker = withContext(Dispatchers.IO) {
                execute()
            }

            applyTracker.dispatchChanges()
        }
    }

    fun execute(): ItemChangeTracker {
        val applyTracker = ItemChangeTracker(launcher)
        val item = item
        if (item is AppShortcut) {
            val dao: ItemDao = launcher.database.getItemDao()

            val editor = AppEntityInitializer(launcher)
            // A missing entry or missing activity info skips the rename without error and returns
            // a tracker holding no changes.
            val entity = dao.getEntry(item.getInfo().itemId)
            if (entity != null) {
                val info: LauncherActivityInfo? =
                    launcher.preferenceStore2.getActivityInfo(item.getAppInfo())
                if (info != null) {
                    editor.applyLabel(info, entity, label)
                    // Only a failing insert is caught and reported here; exceptions from getEntry
                    // or applyLabel propagate out of execute.
                    try {
                        dao.insertEntry(entity)
                        val itemChange = ItemChangeTracker.AppItemChange(item, entity)
                        applyTracker.addChange(itemChange, true)
                    } catch (e: Exception) {
                        ErrorReporter.recordException(e)
                    }
                }
            }
        } else if (item is ShortcutItem) {
            val dao: ShortcutDao = launcher.database.getShortcutDao()
            try {
                val entity = dao.getShortcutAt(item.getInfo().itemId)
                if (entity != null) {
                    ShortcutMapper(launcher).applyCustomLabel(entity, label)
                    dao.updateShortcut(entity)
                    val itemChange = ItemChangeTracker.ShortcutItemChange(item, entity)
                    applyTracker.addChange(itemChange, true)
                }
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
        } else {
            // This is thrown on the IO dispatcher and propagates through withContext into the
            // launched coroutine.
            throw SwitchCaseException(item.toString())
        }
        return applyTracker
    }

    companion object {
        fun getLabel(launcher: AppComponent, listItem: ListItem): String {
            val label: String
            if (listItem is AppShortcut) {
                // An app with no activity info, or an activity with no label, yields an empty
                // string.
                var title = ""
                val activityInfo: LauncherActivityInfo? =
                    launcher.preferenceStore2.getActivityInfo(listItem.getAppInfo())
                if (activityInfo != null) {
                    val cs: CharSequence? = activityInfo.label
                    if (cs != null) {
                        title = cs.toString()
                    }
                }
                label = title
            } else if (listItem is ShortcutItem) {
                // This reads the shortcut table on the calling thread. A missing row fails
                // checkNotNull with IllegalStateException, and a null custom label falls back to
                // the stored title.
                val item: ShortcutDao = launcher.database.getShortcutDao()
                val itemInfo: ShortcutEntity? = item.getShortcutAt(listItem.getInfo().itemId)
                checkNotNull(itemInfo) { "Shortcut entity null" }
                label = itemInfo.label ?: itemInfo.title
            } else {
                throw SwitchCaseException(listItem.toString())
            }
            return label
        }
    }
}
