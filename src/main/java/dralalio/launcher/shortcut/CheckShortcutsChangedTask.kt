/*
 * Detects which package and user pairs have pinned shortcuts that differ from the stored ones, and
 * reports them. Constructing the object starts the work: init launches a coroutine in the
 * repository, runs computeChangedPackageUsers on the IO dispatcher, then passes any non-empty
 * result to the listener's onPendingUpdate.
 */
package dralalio.launcher.shortcut

import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.UniqueArrayList
import app.launcher.ItemKey
import dralalio.launcher.shortcut.ShortcutIconLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckShortcutsChangedTask(
    private val repository: CoreComponent, val listener: ShortcutManager,
    private val shortcutSource: ShortcutIconLoader
) {
    init {
        repository.launch {
            val changedPackageUserList = withContext(Dispatchers.IO) { computeChangedPackageUsers() }
            if (changedPackageUserList.isNotEmpty()) {
                listener.onPendingUpdate(changedPackageUserList)
            }
        }
    }

    fun computeChangedPackageUsers(): UniqueArrayList<ItemKey> {
        val mDatabase = this.repository.database
        val shortcutDao = mDatabase.shortcutDao
        val userIds = UniqueArrayList<ItemKey>()

        val list = ArrayList<ShortcutRecord>()
        // Both lists are copies, so matched entries can be removed from list2 without touching the
        // results from the DAO or the loader.
        val shortcuts = ArrayList(shortcutDao.getAllShortcuts())
        val list2 = ArrayList(this.shortcutSource.getAllPinnedShortcuts())
        // A stored shortcut counts as changed when it has no current match or its change marker differs;
        // current shortcuts left without a stored match are new.
        for (stored in shortcuts) {
            var matchIndex = -1
            // The index is counted by hand because the match is removed only after the inner loop
            // ends, so list2 is never changed while it is being iterated.
            var index = 0
            for (current in list2) {
                if (stored.id != current.id || stored.packageName != current.packageName
                    || stored.userId != current.userId
                ) {
                    index++
                    continue
                }
                if (stored.lastChanged != current.lastChanged) {
                    list.add(current)
                }
                matchIndex = index
                break
            }
            if (matchIndex >= 0) {
                // Removing each match leaves list2 holding only current shortcuts that no stored
                // one claimed; for example, stored A and B against current A and C leaves only C.
                list2.removeAt(matchIndex)
            } else {
                list.add(stored)
            }
        }
        if (list2.isNotEmpty()) {
            list.addAll(list2)
        }
        for (shortcut in list) {
            userIds.add(ItemKey(shortcut.packageName, shortcut.userId))
        }
        return userIds
    }
}
