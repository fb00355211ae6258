package dralalio.launcher.purchase

import kotlinx.coroutines.CoroutineScope

internal class OpenQuickPurchaseFlowCoroutine(
    private val purchase: PurchaseEntitlement,
    private val manager: PurchaseVerificationManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.verifyPurchase(purchase)
    }
}
