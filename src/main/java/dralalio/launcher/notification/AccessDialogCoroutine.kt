package dralalio.launcher.notification

import android.graphics.drawable.Drawable
import app.launcher.ItemInfo
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/** Loads the icon of the messenger app the notification access dialog shows as its example. */
internal class AccessDialogCoroutine(
    private val ref: AtomicReference<ItemInfo?>,
) : suspend (CoroutineScope) -> Drawable? {
    /**
     * The reference is read when the icon loads, not when this is created. With no app set, it
     * yields null.
     */
    override suspend fun invoke(scope: CoroutineScope): Drawable? = ref.get()?.createIcon()
}
