/*
 * Refreshes the stored app, pinned-shortcut and widget entries for one kind of change, writes them
 * back to the database and reports which on-screen items changed. doInBackground runs updateApps,
 * updateShortcutItems and updateWidgetLabels in that order on the IO dispatcher. Each step checks
 * reinitType and may return without doing anything. All three steps share the labelFormatter and
 * the updater, which collects change records and sends them out only after the database work
 * finishes. With launchNow, construction starts this work at once through launcher.launch.
 */
package app.launcher

import android.content.pm.LauncherActivityInfo
import android.util.SparseArray
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.savesystem.Database
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap

/** The user this process runs as. */
private val android.content.Context.userHandle: android.os.UserHandle
    get() = android.os.Process.myUserHandle()

class ReinitItemInfoTask(
    private val launcher: ServiceLocator,
    private val reinitType: ReinitType,
    launchNow: Boolean = true,
) {
    // Captured when the task is built and passed to AppEntityInitializer, so every refreshed app
    // sees the same time value.
    private val loadTime: Long = SystemStateTracker.currentState(launcher)
    private val iconCache = SystemStateTracker(launcher)
    private val database: Database = launcher.database
    // Collects change records from all three steps; dispatchChanges sends them once all steps are
    // done.
    private val updater = ItemChangeTracker(launcher)
    private val labelFormatter = LabelFormatter(launcher)
    // Guards doInBackground so it runs at most once per instance.
    private var started = false

    // Only ALL_LABELS and ALL_ICONS affect shortcuts; every other type leaves shortcuts untouched.
    private fun updateShortcutItems() {
        if (reinitType != ReinitType.ALL_LABELS &&
            reinitType != ReinitType.ALL_ICONS
        ) {
            return
        }

        val shortcutsDao = database.shortcutDao()
        val allItems = launcher.shareModel.shortcuts.filterIsInstance<dralalio.launcher.shortcut.ShortcutItem>()
        val pinnedShortcutInfos =
            shortcutsDao.getPinnedShortcuts()
        val shortcutHelper = ShortcutMapper(launcher)
        // Maps dynamic shortcuts by id on Nougat MR1 and later; on older versions the map is
        // empty, so every lookup below gives null.
        val allShortcuts =
            if (SdkVersionFlags.isAtLeastNougatMr1) {
                launcher.preferenceStore2.dynamicShortcuts.associateBy { shortcut ->
                    shortcut.id
                }
            } else {
                emptyMap()
            }

        // This reset runs before the empty check, on every pinned info whose flags equal 0.
        if (!launcher.preferenceStore2.isEnabled) {
            pinnedShortcutInfos.forEach { shortcutInfo ->
                if (shortcutInfo.flags == 0) {
                    shortcutInfo.setPosition(0L)
                }
            }
        }

        if (pinnedShortcutInfos.isEmpty()) {
            return
        }

        for (shortcutInfo in pinnedShortcutInfos) {
            // A null shortcut is still handled: ALL_LABELS then only recomputes the description,
            // and ALL_ICONS passes null to applyIcon.
            val shortcut = allShortcuts[shortcutInfo.packageName]
            when (reinitType) {
                ReinitType.ALL_LABELS -> {
                    shortcut?.let {
                        // Option bit 0x80 decides which field receives the short label
                        if ((shortcutInfo.options and 0x80) == 0x80) {
                            shortcutInfo.setTitle(it.label)
                        } else {
                            shortcutInfo.setLabel(it.label)
                        }

                        // The long label becomes the shortcut target only when it differs from the
                        // short label. For example, label "Mail" with long label "Mail inbox" sets
                        // the target to "Mail inbox".
                        val labels = it.longLabel?.toString()
                        if (it.label != labels) {
                            shortcutInfo.setShortcutTarget(labels)
                        }
                    }

                    shortcutInfo.setDescription(
                        labelFormatter.format(
                            shortcutInfo.title
                        )
                    )
                }

                ReinitType.ALL_ICONS -> {
                    shortcutHelper
                        .applyIcon(shortcutInfo, shortcut?.let { dralalio.launcher.shortcut.ShortcutInfoItem(launcher, launcher.preferenceStore2, it) }, false)
                }

                else -> throw SwitchCaseException(reinitType)
            }

            // If no matching view exists, no change is reported, but the info is still saved
            // below.
            val updatedShortcutView = allItems.find { item ->
                shortcutInfo.id == item.info.id
            }

            updatedShortcutView?.let {
                updater.changed(
                    ItemChangeTracker.ShortcutItemChange(it, shortcutInfo),
                    true
                )
            }
        }

        // All pinned infos are written in one call, including those left unchanged.
        shortcutsDao.updateShortcuts(pinnedShortcutInfos)
    }

    // Widgets change only for ALL_LABELS. Each widget is saved on its own inside the loop.
    private fun updateWidgetLabels() {
        if (reinitType != ReinitType.ALL_LABELS) {
            return
        }

        val widgetDao = database.widgetDao()
        val widgets = widgetDao.getAll()

        val allItems = launcher.shareModel.widgets.filterIsInstance<dralalio.launcher.widget.ResizableWidgetCell>()

        for (widget in widgets) {
            widget.setNormalizedLabel(
                labelFormatter.format(
                    widget.label
                )
            )

            val updatedWidgetView = allItems.find { item ->
                widget.id == item.info.id
            }

            updatedWidgetView?.also {
                updater.changed(
                    ItemChangeTracker.WidgetItemChange(it, widget),
                    false
                )
            }

            widgetDao.update(widget)
        }
    }

    internal suspend fun updateApps() {
        val appsDao = database.itemDao()
        val allLaunchers =
            launcher.preferenceStore2.activities()

        // Pre-sized to the activity count so that filling the map does not cause it to resize.
        val launchersWithKey: MutableMap<ComponentKey, LauncherActivityInfo> =
            allLaunchers.associateByTo(HashMap(allLaunchers.size)) { launcher ->
                ComponentKey(launcher)
            }

        // With the launcher's own component removed, its stored item finds no match below and
        // keeps its current icon.
        if (reinitType == ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON) {
            launchersWithKey.remove(
                ComponentKey(
                    LayoutFlags.launcherComponent,
                    launcher.context.userHandle
                ),
            )
        }

        val activities = appsDao.all
        // Keyed by item id, this map lets the model loop find refreshed entries without searching
        // the list.
        val updatedItemsMap = SparseArray<HiddenItem>(activities.size)
        val initializer =
            AppEntityInitializer(launcher, emptyList(), loadTime, labelFormatter)

        for (index in activities.indices) {
            val appItem = activities[index]
            val key = ComponentKey(launcher, appItem)

            // Items with no matching activity are skipped here but are still written back at the
            // end.
            launchersWithKey[key]?.let { launcher ->
                when (reinitType) {
                    ReinitType.ALL_LABELS -> {
                        initializer.applyLabel(
                            launcher, appItem,
                        )
                    }
                    ReinitType.ALL_ICONS, ReinitType.APP_ICONS, ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON -> {
                        initializer.refreshIcon(
                            launcher, appItem
                        )
                    }
                    ReinitType.APP_FLAGS -> {
                        initializer.refreshAppFlags(
                            launcher, appItem
                        )
                    }
                    ReinitType.APP_ALL_PROPERTIES -> {
                        val initializedItem =
                            initializer.updateApp(
                                launcher, appItem, true
                            )
                        // Only this branch replaces the list entry. The other branches pass
                        // appItem and keep it in place in the list.
                        activities[index] = initializedItem
                    }
                }
                // Reads back from the list, so for APP_ALL_PROPERTIES the newly built item is the
                // one recorded.
                updatedItemsMap.put(
                    appItem.id, activities[index]
                )
            }
        }

        // Only AppShortcut models whose key id was refreshed produce a change record.
        for (oldApp in launcher.shareModel.apps) {
            (oldApp as? AppShortcut)?.let { app ->
                val itemUpdated = updatedItemsMap[app.key.id]

                itemUpdated?.also {
                    updater.changed(
                        ItemChangeTracker.AppItemChange(app, it),
                        true
                    )
                }
            }
        }

        // Writes the whole list back, including items that were not refreshed.
        appsDao.insert(activities.toList())
    }

    suspend fun doInBackground() {
        // A second call fails here with IllegalStateException.
        check(!started)
        started = true

        val reinitializationType = this@ReinitItemInfoTask.reinitType
        val trace =
            "doInBackground: reinitializationType=$reinitializationType)"
        SystemStateTracker.saveState(launcher)

        // The order sets the order of the change records. All three steps block on DAO calls, so
        // they run off the caller's thread.
        withContext (Dispatchers.IO) {
            updateApps()
            updateShortcutItems()
            updateWidgetLabels()
        }

        // Runs after withContext returns, so dispatching happens back on the caller's context
        // rather than the IO dispatcher.
        updater.dispatchChanges()

        if (reinitType == ReinitType.ALL_LABELS) {
            iconCache.clock()
        }
    }

    // Placed after every property initializer, so all fields are set before the coroutine can run
    // doInBackground.
    init {
        if (launchNow) {
            launcher.launch{ doInBackground() }
        }
    }

    // Chooses which of the three steps do work and which fields each one refreshes.
    enum class ReinitType {
        ALL_LABELS, ALL_ICONS, APP_ICONS, APP_ICONS_WITHOUT_LAUNCHER_ICON, APP_FLAGS, APP_ALL_PROPERTIES
    }
}
