/*
 * Finds the item entry for LayoutFlags.component under the analytics2 serial number, resolves its
 * id to an app via workspaceModel, and returns that app followed by the pinned feed items.
 */
package dralalio.launcher.icon

import app.launcher.LayoutFlags
import kotlinx.coroutines.CoroutineScope

internal class ItemInfoLoader(
    private val previewLoop: PreviewDotsLoop
) : suspend (CoroutineScope) -> List<Any> {

    override suspend fun invoke(scope: CoroutineScope): List<Any> {
        val item = previewLoop.captured.launcher.database.itemDao
            .findEntry(
                LayoutFlags.component.packageName,
                LayoutFlags.component.className,
                previewLoop.captured.launcher.analytics2.mySerialNumber
            )
        val info = item?.id?.let {
            previewLoop.captured.launcher.workspaceModel.getApp(it, true)
        }

        // The resolved app always leads; a missing entry or null id leaves only the pinned items.
        return ArrayList<Any>().apply {
            if (info != null) {
                add(info)
            }
            addAll(previewLoop.captured.launcher.feeds.pinnedFeed.items)
        }
    }

}
