/*
 * Reconciles the stored shortcut records for each listed package with the shortcuts the loader
 * reports, then publishes the resulting item changes. Unless start is false, construction launches
 * doInBackground, which may run once per instance and switches to the IO dispatcher. For each
 * package it compares the DAO's list with the loader's list in syncShortcuts. Matches go to
 * updateShortcut, unmatched stored entries go to removeShortcut and leftover loaded entries go to
 * addShortcut. Each of these writes to the database and queues work in the shared
 * ItemChangeTracker, which is dispatched once after every package is handled.
 */
package dralalio.launcher.shortcut

import android.os.UserHandle
import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import app.launcher.ItemKey
import dralalio.launcher.shortcut.ShortcutIconLoader
import app.launcher.EntryKey
import app.launcher.logError
import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * packages holds the user and package pairs to sync; forceUpdate makes every key match rewrite its
 * record even when timestamp and pin state are equal.
 */
class UpdateShortcutTask(private val launcher: FullCoreComponent,
                         private val shortcutManager: ShortcutIconLoader,
                         private val packages: List<ItemKey>,
                         private val forceUpdate: Boolean,
                         start: Boolean = true) {
    
    private val shortcutIds = launcher.database.shortcutDao()
    private val shortcutChanges = ItemChangeTracker(launcher)
    private val entityFactory = ShortcutMapper(launcher)
    /**
     * Set by doInBackground and never cleared, so a second call on the same task fails its check.
     */
    private var running = false
    
    init {
        if (start) {
            // Runs on the launcher's coroutine scope; pass start = false to call doInBackground
            // yourself.
            launcher.launch {
                doInBackground()
            }
        }
    }
    
    private fun syncShortcuts(
        dbShortcuts: List<dralalio.launcher.shortcut.ShortcutInfo3>,
        shortcuts: MutableList<dralalio.launcher.shortcut.ShortcutInfo3>
    ) {
        // Called with the DAO list first and the loader list second; the second list is consumed,
        // with matched entries removed so only unmatched loader entries reach addShortcut.
        // Example: stored keys a, b and loaded keys b, c give b compared, a removed and c added.
        dbShortcuts.forEach { shortcut ->
            var shortcutToUpdate = -1
            shortcuts.forEachIndexed { index, it ->
                if (shortcut.getKey() == it.getKey()) {
                    if (shortcut.timestamp != it.timestamp || shortcut.isPinned != it.isPinned
                        || forceUpdate
                    ) {
                        updateShortcut(shortcut, it)
                    }
                    shortcutToUpdate = index
                    return@forEachIndexed
                }
            }
            if (shortcutToUpdate >= 0) {
                shortcuts.removeAt(shortcutToUpdate)
            } else {
                removeShortcut(shortcut)
            }
        }
        if (shortcuts.isNotEmpty()) {
            shortcuts.forEach { addShortcut(it) }
        }
    }
    
    /**
     * oldShortcut comes from the stored list and shortcut from the loaded list.
     */
    private fun updateShortcut(oldShortcut: dralalio.launcher.shortcut.ShortcutInfo3,
                               shortcut: dralalio.launcher.shortcut.ShortcutInfo3) {
        try {
            // The row is found by package, key and lastUsed; if it is missing, the throw is caught
            // below, no change is queued and the error is reported.
            val oldShortcutEntity = shortcutIds.getShortcut(
                oldShortcut.packageName, oldShortcut.getKey(), oldShortcut.lastUsed
            ) ?: throw RuntimeException("oldShortcutEntity is null")
            val newShortcutEntity = entityFactory.fromAppInfo(shortcut, false, null)
            entityFactory.copyFields(oldShortcutEntity, newShortcutEntity)
            shortcutIds.updateShortcut(newShortcutEntity)
            // Pinned to pinned queues a change only if findShortcut returns an id, unpinned to
            // pinned queues an insert, pinned to unpinned queues an update, and unpinned to
            // unpinned queues nothing.
            if (shortcut.isPinned) {
                if (oldShortcut.isPinned) {
                    // was a non-static shortcut before
                    val shortcutId = launcher.ratingPrompt.findShortcut(
                        newShortcutEntity.userId, false
                    )
                    if (shortcutId != null) {
                        // True only when the title differs between the stored and the new entity.
                        val removeId =
                            (newShortcutEntity.title != oldShortcutEntity.title)
                        shortcutChanges.addChange(
                            ItemChangeTracker.ShortcutItemChange(shortcutId, newShortcutEntity), removeId
                        )
                    }
                } else {
                    shortcutChanges.queueInsert(dralalio.launcher.shortcut.ShortcutInfo(launcher, newShortcutEntity))
                }
            } else {
                if (oldShortcut.isPinned) {
                    // was a non-static shortcut before.
                    shortcutChanges.queueUpdate(
                        EntryKey(
                            newShortcutEntity.userId,
                            2
                        )
                    )
                }
            }
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }
    }
    
    /**
     * The entity is written first so that findShortcutId can read its id back by label, package
     * and modification time. That id goes into userId before the insert is queued. Failures are
     * only logged and queue nothing.
     */
    private fun addShortcut(shortcut: dralalio.launcher.shortcut.ShortcutInfo3) {
        try {
            val newShortcutEntity = entityFactory.fromAppInfo(shortcut, false)
            shortcutIds.insertOrReplaceShortcut(newShortcutEntity)
            if (shortcut.isPinned) {
                val id = shortcutIds.findShortcutId(
                    newShortcutEntity.shortLabel,
                    newShortcutEntity.packageName,
                    newShortcutEntity.lastModified
                ) ?: error("id is null")
                newShortcutEntity.userId = id
                shortcutChanges.queueInsert(dralalio.launcher.shortcut.ShortcutInfo(launcher, newShortcutEntity))
            }
        } catch (e: Exception) {
            logError(e)
        }
    }
    
    private fun removeShortcut(shortcut: dralalio.launcher.shortcut.ShortcutInfo3) {
        try {
            val shortcutEntityId = shortcutIds.findShortcutId(
                shortcut.packageName, shortcut.getKey(), shortcut.lastUsed
            )
            // With no stored row, nothing is deleted or queued.
            if (shortcutEntityId != null) {
                shortcutIds.removeShortcutsForUser(shortcutEntityId)
                launcher.database.sessionDao().removeSession(
                    shortcutEntityId,
                    2
                )
                launcher.database.sessionDao().removeSession(
                    shortcutEntityId,
                    2
                )
                
                // Only pinned shortcuts get their saved entry marked deleted and an update queued.
                if (shortcut.isPinned) {
                    launcher.database.saveDao().markDeleted(
                        EntryKey(
                            shortcutEntityId,
                            2
                        ), 1
                    )
                    shortcutChanges.queueUpdate(
                        EntryKey(shortcutEntityId,
                        2)
                    )
                }
            }
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }
    }
    
    suspend fun doInBackground() {
        check(!running)
        running = true
        val logMessage = "updatingShortcuts of packages: $packages"
        withContext(Dispatchers.IO) {
            packages.forEach { app ->
                val userId = app.userId
                // If no user is found, the loader is not asked and the empty list makes every
                // stored shortcut for the package go to removeShortcut.
                val user: UserHandle? = launcher.analytics2.getUserForSerialNumber(userId)
                // A failed DAO read skips only this package.
                val shortcuts = try {
                    shortcutIds.getShortcutsForPackage(app.packageName, userId)
                } catch (e: Exception) {
                    logError(e)
                    return@forEach
                }
                val dbShortcuts = if (user != null)
                    ArrayList<dralalio.launcher.shortcut.ShortcutInfo3>(shortcutManager.getShortcutsForPackage(app.packageName, user))
                else
                    ArrayList<dralalio.launcher.shortcut.ShortcutInfo3>(0)
                
                syncShortcuts(shortcuts, dbShortcuts)
            }
        }
        
        // Runs after the IO block returns, on the caller's context, once for all packages.
        shortcutChanges.dispatchChanges()
    }
}
