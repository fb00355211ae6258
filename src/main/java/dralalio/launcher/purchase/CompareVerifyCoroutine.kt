package dralalio.launcher.purchase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CompareVerifyCoroutine(
    private val manager: PurchaseVerificationManager,
    private val purchaseList: List<PurchaseEntitlement>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) {
            manager.processPurchasesFor(purchaseList)
        }
        if (result) manager.startPurchaseVerification()
    }
}
