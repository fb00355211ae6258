package dralalio.launcher.notification

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/** Resolves the styler of the notification held in [ref]. */
internal class ExpandedContentLambda(
    private val ref: AtomicReference<NotificationItem?>,
) : suspend (CoroutineScope) -> NotificationStyler {
    /**
     * Precondition: ref must hold an item before invoking, or the non-null assertion throws.
     */
    override suspend fun invoke(scope: CoroutineScope): NotificationStyler = ref.get()!!.styler
}
