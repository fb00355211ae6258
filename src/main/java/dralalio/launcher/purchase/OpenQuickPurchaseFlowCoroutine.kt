package dralalio.launcher.purchase

import kotlinx.coroutines.CoroutineScope

internal class OpenQuickPurchaseFlowCoroutine(
    private val purchase: PurchaseEntitlement,
    private val manager: PurchaseVerificationManager,
) : suspend (CoroutineScope) -> Unit {
    // The device identity the token was fetched with; acknowledging does not need it
    constructor(purchase: PurchaseEntitlement, manager: PurchaseVerificationManager, device: DeviceIdentity.Info) :
        this(purchase, manager)

    /**
     * Runs verification in the caller's coroutine and completes when verifyPurchase returns; its
     * exceptions propagate to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        manager.verifyPurchase(purchase)
    }
}
