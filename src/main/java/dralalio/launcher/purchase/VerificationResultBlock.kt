/*
 * Wraps PurchaseVerifier.verify, passing the manager's billing repository and app core with the
 * given purchases, and returns its result unchanged.
 */
package dralalio.launcher.purchase

internal class VerificationResultBlock(
    private val manager: PurchaseVerificationManager,
    private val purchases: List<PurchaseEntitlement>
) {
    suspend operator fun invoke(): PurchaseVerifier.VerificationResult {
        return PurchaseVerifier.verify(
            manager.billingRepository,
            manager.appCore,
            purchases
        )
    }
}
