/*
 * Replaces the cell shown in a SingletonFeed with a new ResizableWidgetCell for a widget id. On
 * the Default dispatcher it deletes the old cell's stored rows and builds the new cell, logging
 * both in an ItemChangeTracker. It then dispatches those changes, swaps the feed's cell, persists
 * flags on IO and notifies the optional callback.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import app.launcher.SingletonFeed
import app.launcher.logError
import dralalio.launcher.util.EntityException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddWidgetCoroutine(
    private val widgetManager: WidgetManager,
    private val feed: SingletonFeed,
    private val info: AppWidgetProviderInfo,
    private val widgetId: Int,
    private val callback: WidgetManager.ConfigureCallback?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val tracker = ItemChangeTracker(widgetManager.app)

            // Only this block runs on Default; the steps after it run in the caller's context.
            val widgetCell = withContext(Dispatchers.Default) {
                // drop the stored entry of the widget cell currently shown
                val cell = feed.current as? ResizableWidgetCell
                cell?.also { oldCell ->
                    tracker.updated(oldCell.entryKey)

                    widgetManager.app.database.run {
                        widgetDao.deleteById(oldCell.entryKey.id)
                        sessionDao.markDeleted(oldCell.entryKey.id, 1)
                    }
                }

                // Size 5 with count 0 gives flags 0 and minSpanX 0; any other state gives 128 and
                // 1.
                val isOnListScreen = feed.size == 5 && feed.count() == 0

                val flags = if (isOnListScreen) {
                    0
                } else {
                    128
                }

                val minSpanX = if (isOnListScreen) 0 else 1

                val entitlementInfo = EntitlementInfo(widgetManager.app)
                val widgetInfo = entitlementInfo.createWidgetInfo(info, widgetId, minSpanX, flags)

                val widgetCell = ResizableWidgetCell(widgetManager.app, widgetInfo)
                tracker.added(widgetCell)

                widgetCell
            }

            // Changes are dispatched before the feed shows the new cell.
            tracker.dispatchChanges()
            feed.replace(widgetCell)

            withContext(Dispatchers.IO) { widgetCell.persistFlags() }

            callback?.onConfigured(widgetId)
        } catch (e: EntityException) {
            ErrorReporter.reportUnknownError(widgetManager.app.context, e)
        }
    }
}
