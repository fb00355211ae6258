/*
 * Turns the shared list of notification items into summary items when run as a suspending
 * function, dropping items that give no summary.
 */
package dralalio.launcher.notification

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

class CustomSmartActionsCollector(
    private val items: AtomicReference<ArrayList<NotificationItem>?>
) : suspend (CoroutineScope) -> List<NotificationItem> {
    override suspend fun invoke(scope: CoroutineScope): List<NotificationItem> =
        items.get()!!.mapNotNull { it.createSummaryItem() }
}
