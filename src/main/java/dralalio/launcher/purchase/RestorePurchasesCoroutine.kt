/*
 * Saves the queried entitlements to purchaseStore, then rewrites the flags of each remaining
 * entitlement through purchaseDao. Both atomic references must hold non-null lists when invoked,
 * or the casts throw.
 */
package dralalio.launcher.purchase

import com.android.billingclient.api.Purchase
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class RestorePurchasesCoroutine(
    private val manager: PurchaseVerificationManager,
    private val queriedPurchases: AtomicReference<List<PurchaseEntitlement>?>,
    private val remaining: AtomicReference<List<PurchaseEntitlement>?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        manager.purchaseStore.save(queriedPurchases.get() as List<PurchaseEntitlement>)
        for (remainingPurchase in remaining.get() as List<PurchaseEntitlement>) {
            // Starting from the current flags keeps every bit above the low four except 0x10. For
            // example, 0x13 becomes 0x03 after clearing, then 0x0F.
            val flags = remainingPurchase.getFlags()
            // Clear flag 0x10 and set the four lowest flags
            manager.purchaseDao.updateFlags(
                remainingPurchase.purchaseToken,
                (flags and 0x10.inv()) or 1 or 2 or 8 or 4,
            )
        }
    }
}
