/*
 * Base for one purchase screen layer. Construction inflates the layout into the host container.
 * onCreateSuspend waits for the fade-in, then runs the attach and enter hooks. Removal takes the
 * view back out. Subclasses override the open hooks, and billing and purchaseModel both return the
 * host's current promo.
 */
package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import app.launcher.awaitFadeIn
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseStateStore

abstract class PurchaseBackground(private val host: BillingSession, layoutRes: Int) {
    protected open suspend fun onEnterSuspend() {}
    open suspend fun onRemoveSuspend() {
        container.removeView(contentView)
    }

    open fun onResize(newWidth: Int) {}
    open fun onDestroy() {}
    open fun onPause() {}
    protected val activity = host.uiConnection
    protected val owner = host.resultChannel.currentPromo
    protected val container: ViewGroup = host.uiConnection.container
    internal val contentView: ViewGroup

    open suspend fun onAttachSuspend() {
        return onEnterSuspend()
    }

    suspend fun onCreateSuspend() {
        awaitFadeIn(contentView)
        return onAttachSuspend()
    }

    /**
     * Runs after the property initializers declared above it, so activity and container are
     * already set here; moving them below this block would leave them unset. Inflating with
     * attachToRoot false returns the layout's own root, which is then added by hand.
     */
    init {
        contentView = activity.layoutInflater.inflate(layoutRes, container, false) as ViewGroup
        container.addView(contentView)
    }

    // The purchase model of the screen
    protected val billing: PurchaseStateStore
        get() = owner

    val purchaseModel: PurchaseStateStore
        get() = owner

    // The entrance animation, after the background faded in
    open suspend fun startAnimation() {}

    // Leaves the screen: the exit animation, then the view goes
    open suspend fun destroyAndWaitForAnimation() {
        // With no exit animation here, the view is removed at once.
        onRemoveSuspend()
    }

    open fun onStop() {}
}
