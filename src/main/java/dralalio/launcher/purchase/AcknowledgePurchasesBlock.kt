/*
 * Acknowledges each purchase in the shared reference by order id through the manager's purchase
 * store.
 */
package dralalio.launcher.purchase

import java.util.concurrent.atomic.AtomicReference

internal class AcknowledgePurchasesBlock(
    private val manager: PurchaseVerificationManager,
    private val purchasesRef: AtomicReference<List<PurchaseEntitlement>?>
) {
    suspend operator fun invoke() {
        // Throws NullPointerException if the reference holds null when invoked.
        for (purchase in purchasesRef.get()!!) {
            manager.purchaseStore.acknowledge(purchase.orderId, null)
        }
    }
}
