/*
 * Builds the launcher's initial app list when constructed: it registers state tracking and records
 * the first start time, then a coroutine loads installed activities on the IO dispatcher, rewrites
 * the stored item tables from them and passes the resulting list to the favorites callback. The
 * lock screen workaround check and billing start run after loading, before that callback.
 */
package dralalio.launcher.core

import app.launcher.AppEntityInitializer
import common.AppEntry
import app.launcher.ErrorReporter
import app.launcher.FavoritesCallback
import common.HiddenItem
import app.launcher.ShortcutCallback
import common.ShortcutRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppListInitializer(
    private val app: AppComponent,
    private val lockScreen: FavoritesCallback,
) {

    private val loader: SystemStateTracker = SystemStateTracker(app)

    init {
        SystemStateTracker.register(app)
        app.wallpaperManager.setFirstStartTime(System.currentTimeMillis())

        // Launched on the app's scope, so the constructor returns before loading finishes.
        app.launch {
            val appList = withContext(Dispatchers.IO) {
                loadAppList()
            }
            app.lockScreen.determineUseWorkaroundAutomatically()
            app.billingFlow.start()
            lockScreen.onAppsLoaded(appList, loader)
        }
    }

    private fun loadAppList(): List<AppEntry> {
        val database = app.database
        val itemStorage = database.itemStorage

        val components = ShortcutRepository.loadComponents(app)
        val activities = ShortcutCallback.loadActivities(app.launcherApps)

        val list = ArrayList<HiddenItem>(activities.size)
        val entityInitializer = AppEntityInitializer(app, components)

        // Positions are only counted for entries that were actually created
        var index = 1

        // A failing activity is recorded and skipped without using a position: if the second of
        // three throws, the others get 1 and 2.
        for (info in activities) {
            try {
                val appEntity = entityInitializer.createEntity(info, index, true)
                if (appEntity != null) {
                    list.add(appEntity)
                    index++
                }
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
        }

        // Each clear has its own try, so one failing table does not stop the others being cleared.
        try {
            database.sessionDao.clear()
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }
        try {
            database.shortcutDao.clearShortcuts()
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }
        try {
            database.widgetDao.deleteAll()
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }

        // If saveDao.clear throws, itemStorage is neither cleared nor refilled; if insert fails,
        // storage stays empty.
        try {
            database.saveDao.clear()
            itemStorage.clear()
            itemStorage.insert(list)
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }

        // The snapshot is taken after the rewrites above, so it is built from the database in its
        // new state.
        app.ratingPrompt.setSnapshot(DataSnapshot(app.database))
        app.ratingPrompt.refresh()
        return app.ratingPrompt.loadedItems()
    }

}
