/*
 * Verifies purchases off the main thread, acknowledges and refreshes any that pass, then publishes
 * the verification state and updates restore state.
 */
package dralalio.launcher.purchase

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VerifyPurchasesBlock(
    private val manager: PurchaseVerificationManager,
    private val purchases: List<PurchaseRecord>
) {
    suspend operator fun invoke() {
        // Verification runs on the IO dispatcher, and this block suspends until it returns.
        val result = withContext(Dispatchers.IO) {
            VerificationResultBlock(manager, purchases).invoke()
        }
        val verified = result.purchases
        val purchasesRef = AtomicReference<List<PurchaseRecord>?>(verified)
        // With no verified purchases, acknowledgment and refresh are skipped, but the state below
        // is still published.
        if (verified.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                AcknowledgePurchasesBlock(manager, purchasesRef).invoke()
            }
            manager.refreshPurchases(true)
        }
        manager.billingRepository.setPurchaseState(manager.toVerificationState(result))
        manager.updateRestoreState()
    }
}
