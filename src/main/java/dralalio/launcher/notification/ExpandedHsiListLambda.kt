/*
 * Maps the notification list held in an atomic reference to NotificationItem2 modules each time it
 * is invoked as a suspend function on a coroutine scope.
 */
package dralalio.launcher.notification

import dralalio.launcher.core.AppComponent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/** Builds one module per notification in [ref], keeping the list position as index. */
internal class ExpandedHsiListLambda(
    private val ref: AtomicReference<List<NotificationItem>?>,
    private val launcher: AppComponent,
    private val cornerConfig: Boolean,
) : suspend (CoroutineScope) -> List<NotificationItem2> {
    /**
     * The reference is read once per call, and a null list throws through the !! operator. Each
     * module gets its list position as index, false, and the same cornerConfig.
     */
    override suspend fun invoke(scope: CoroutineScope): List<NotificationItem2> =
        ref.get()!!.mapIndexed { index, notif ->
            NotificationItem2(launcher, notif, notif.styler, index, false, cornerConfig)
        }
}
