package app.launcher

import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.core.LauncherData

/**
 * Groups the stored feed rows (Feed table, type 0) by feed id, from the rows read at boot, for the
 * items of [workspace].
 */
class ShareHandler(
    private val core: FullCoreComponent,
    private val workspace: WorkspaceModel,
    snapshot: LauncherData
) {
    /** The stored entries of each feed, in their order. */
    val feedEntries: Map<Int, List<SaveEntry>> = snapshot.groups.groupBy { it.id }

    /** The items of feed [feedId] that the workspace holds. */
    fun itemsOf(feedId: Int): List<ItemInfo> =
        feedEntries[feedId].orEmpty().mapNotNull { workspace.getItem(it.itemKey, true) }
}
