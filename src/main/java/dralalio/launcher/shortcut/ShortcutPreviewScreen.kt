/*
 * Builds a screen that lists shortcut entries grouped by the package and user that hold them.
 * updateHsiListAndScrollbarAsync walks the launcher's shortcut label info on the Default
 * dispatcher and finds each container's ApplicationInfo. It gathers the entries into AppGroup
 * objects keyed by PackageUser. The groups are sorted by label and flattened into a FastScroller
 * behind one leading AppListAdapter item, and the scroller's items and sections are then applied
 * to the screen.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import app.AppEntry
import app.launcher.AppListAdapter
import app.launcher.BaseScreen
import app.BlacklistEntry
import app.launcher.LabelFormatter
import app.launcher.PackageUser
import app.launcher.PageType
import app.launcher.StatusBarAction
import app.launcher.ToolbarConfig
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.FastScroller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShortcutPreviewScreen(
    ug: AppComponent
) : BaseScreen(ug, PageType.SHORTCUT_PREVIEW) {

    /**
     * One group per PackageUser: a header item followed by at most eight shortcut entries.
     */
    inner class AppGroup(packageUser: PackageUser, private val applicationInfo: ApplicationInfo) {
        private val packageKey = packageUser
        private val header = ShortcutPreviewHeader(
            getLauncher(),
            packageManager,
            applicationInfo,
            packageUser,
            adapter,
            iconBitmapFactory
        )
        val packageLabel = header.label
        private val entries = ArrayList<AppEntry>(8)

        /**
         * Puts the header first, then one ShortcutClickAction per entry, all sharing the header's
         * scrollbarState; three entries give four items. Fresh actions are built on each call.
         */
        fun getItems(): List<BlacklistEntry> {
            val itemList = ArrayList<BlacklistEntry>(entries.size + 1)
            itemList.add(header)
            for (entry in entries) {
                itemList.add(
                    ShortcutClickAction(
                        getLauncher(),
                        entry,
                        header.scrollbarState
                    )
                )
            }
            return itemList
        }

        fun addEntry(entry: AppEntry) {
            // Entries past the eighth are silently dropped, so a tenth shortcut for the same
            // package never appears.
            if (entries.size < 8) {
                entries.add(entry)
            }
        }
    }

    override val header: ToolbarConfig = ToolbarConfig(
        context.getText(R.string.pref_add_shortcut)
    )

    /**
     * Queues a settings launch through the status bar's action holder; returning true marks the
     * click as handled.
     */
    override fun onActionClicked(): Boolean {
        getLauncher().statusBarController.actionHolder.setPendingAction(StatusBarAction.LAUNCH_SETTINGS)
        return true
    }

    val iconBitmapFactory: IconBitmapFactory = ug.iconManager.iconBitmapFactory
    val packageManager = ug.context.packageManager
    val adapter = LabelFormatter(ug)

    override suspend fun updateHsiListAndScrollbarAsync() {
        val updateResult = withContext(Dispatchers.Default) {
            val groups = HashMap<PackageUser, AppGroup>()

            // group entries by package, skipping packages that can't be resolved
            getLauncher().shortcutLabelInfo.iterator(iconBitmapFactory).forEach { entry ->
                var group = groups[entry.container]
                // Only the first entry for a container looks up its app; later entries reuse the
                // stored group.
                if (group == null) {
                    val app = try {
                        packageManager.getApplicationInfo(
                            entry.container.packageName,
                            PackageManager.GET_META_DATA
                        )
                    } catch (e: PackageManager.NameNotFoundException) {
                        // If the package manager can't find the package, the ApplicationInfo of
                        // the first activity LauncherApps lists for that user is used instead.
                        // When there is none, return@forEach skips just this entry and moves on to
                        // the next.
                        getLauncher().context.getSystemService(LauncherApps::class.java)
                            .getActivityList(entry.container.packageName, entry.container.user)
                            .firstOrNull()?.applicationInfo ?: return@forEach
                    }
                    group = AppGroup(entry.container, app)
                    groups[entry.container] = group
                }
                group.addEntry(entry)
            }

            val scroller = FastScroller(getLauncher(), 30)
            // Added before any group, so this item comes first even when no package resolves.
            scroller.addItem(AppListAdapter(getLauncher(), getLauncher().preferenceStore.showLabels))

            // add groups in alphabetical order
            for (group in groups.values.sortedBy { it.packageLabel }) {
                for (entry in group.getItems()) {
                    scroller.addItem(entry)
                }
            }
            scroller
        }
        // Runs after withContext returns, so the items and sections are applied on the caller's
        // context, not on Default.
        updateItems(updateResult.items)
        setDecorations(updateResult.sections)
    }

    companion object
}
