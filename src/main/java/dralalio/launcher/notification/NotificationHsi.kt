package dralalio.launcher.notification

import dralalio.launcher.core.AppComponent
import app.launcher.Hsi

/** A home-screen item shown with the notification [item] of its app. */
class NotificationHsi(
    val launcher: AppComponent,
    private val hsi: Hsi,
    val item: NotificationItem,
) : Hsi {
    /**
     * Delegates to the wrapped item, so the notification never changes what the item targets.
     */
    override val target: Any?
        get() = hsi.target

    /** The item without the notification. */
    fun unwrap(): Hsi = hsi
}
