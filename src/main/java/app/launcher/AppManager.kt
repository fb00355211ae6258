/*
 * AppManager keeps a set of caller-registered AppEntry objects in step with the usage database and
 * forwards launch requests to ShortcutCallback. On registration, and on each shareModel data
 * change, a coroutine on the launcher scope queries the DAO on the IO dispatcher before it flips
 * an entry's flag. Installed-app comparisons run one after another through a shared mutex.
 */
package app.launcher

import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppManager(
    val launcher: FullCoreComponent,
    private val callbacks: ShortcutCallback,
) : DataListener {

    /**
     * The getter queries the database again on every read, blocking the caller's thread.
     */
    val recentAppIds: List<Int>
        get() {
            // usage within the last three days
            val startTime = System.currentTimeMillis() - 259200000L
            return launcher.database.usageDao().recentAppIds(startTime, 5)
        }

    /**
     * Entries are only ever added here, never removed.
     */
    private val apps = mutableListOf<AppEntry>()

    init {
        launcher.shareModel.register(this)
    }

    fun addAppInstalledListener(listener: AppEntry) {
        apps.add(listener)
        // The check runs asynchronously, so isInstalled stays false until the query returns true.
        launcher.launch {
            if (checkIfAppExists(listener.packageName)) {
                listener.markInstalled()
            }
        }
    }

    private suspend fun checkIfAppExists(packageName: String): Boolean {
        return withContext(Dispatchers.IO) {
            launcher.database.usageDao().exists(packageName)
        }
    }

    override fun onDataChanged(
        added: List<ItemInfo>,
        updated: List<ItemInfo>,
        removed: List<ItemInfo>,
    ) {
        // union yields a set, so an item that appears in both lists is checked only once.
        val itemsToCheck = added.union(updated)

        for (item in itemsToCheck) {
            // Only items of type 0 are matched, by containerTitle against packageName.
            if (item.itemType != 0) continue
            apps.forEach { app ->
                if (item.containerTitle == app.packageName && !app.isInstalled) {
                    // A notification alone never sets the flag: the database must also confirm the
                    // package.
                    launcher.launch {
                        if (checkIfAppExists(app.packageName)) {
                            app.markInstalled()
                        }
                    }
                }
            }
        }

        for (item in removed) {
            if (item.itemType != 0) continue
            apps.forEach { app ->
                if (item.containerTitle == app.packageName && app.isInstalled) {
                    launcher.launch {
                        // The flag is cleared only if the database no longer has the package.
                        if (!checkIfAppExists(app.packageName)) {
                            app.markNotInstalled()
                        }
                    }
                }
            }
        }
    }

    fun forwardEvent(item: LaunchItem, itemPos: Rect, options: Bundle) {
        // A null user falls back to the current process's user handle.
        callbacks.startAppDetails(item.componentName, item.user ?: android.os.Process.myUserHandle(), itemPos, options)
    }

    fun forwardEventToFallback(item: LaunchItem, itemPos: Rect?, options: Bundle?) {
        callbacks.launchActivity(item.componentName, item.user ?: android.os.Process.myUserHandle(), itemPos, options)
    }

    // One comparison of the installed apps at a time: each waits until the one before has stored what it found.
    private val installPasses = Mutex()

    private fun compareInstalledApps() {
        // Calls queue on the mutex rather than being dropped; each one builds a fresh
        // AppInstallWatcher and waits for its pass.
        launcher.launch { installPasses.withLock { AppInstallWatcher(launcher, callbacks).pass.join() } }
    }

    fun registerInstallWatcher() {
        // On the first start the boot's own load (AppListInitializer) stores the installed apps: no comparison beside it
        if (BootManager.getBootState(launcher.preferences) == 1) compareInstalledApps()
        // A package added, removed or changed while the launcher runs: the installed apps are compared again.
        callbacks.addListener(object : common.SystemShortcuts.BatchListener {
            override fun onShortcutsChanged(changes: List<ItemKey>) {
                compareInstalledApps()
            }

            // Access-time changes trigger no comparison.
            override fun onShortcutAccessChanged(time: Long) {}
        })
    }


    /**
     * Open, so subclasses can react to flag changes; every entry starts as not installed.
     */
    open class AppEntry(val packageName: String) {
        private var installed = false

        val isInstalled: Boolean
            get() = installed

        open fun markInstalled() {
            this.installed = true
        }

        open fun markNotInstalled() {
            this.installed = false
        }
    }

    companion object
}
