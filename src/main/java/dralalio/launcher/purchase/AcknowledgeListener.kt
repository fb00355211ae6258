/*
 * Turns a Play Billing acknowledgement callback into the result of a suspended coroutine. An OK
 * response resumes the continuation normally. Every other code resumes it with a PVException that
 * wraps the purchase, and some codes first get extra handling.
 */
package dralalio.launcher.purchase

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import app.launcher.ErrorReporter
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class AcknowledgeListener(
    private val continuation: CancellableContinuation<Unit>,
    private val manager: PurchaseVerificationManager,
    private val purchase: Purchase,
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                manager.updateBillingUnavailable()
                continuation.resume(Unit)
                // Returning here is required: the code below would resume the same continuation a
                // second time, and resuming twice throws IllegalStateException.
                return
            }

            // A dropped service connection calls the repository's onAcknowledged and then
            // continues to the shared failure path.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                manager.billingRepository.onAcknowledged()
            }

            // These two codes skip the separate reportBillingError call that every other non-OK
            // code gets.
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR -> Unit

            else -> reportBillingError(BRException(billingResult))
        }

        // Every response other than OK ends in a failed acknowledgement
        val exception = BRException(billingResult)
        ErrorReporter.recordException(exception, "Acknowledgment failed")
        // The exception's isRetryable flag picks the code: 0 when retryable, otherwise 6.
        val pvException = PVException(
            if (exception.isRetryable) 0 else 6,
            GooglePurchaseInfo(purchase),
            BRException(billingResult),
        )
        continuation.resumeWithException(pvException)
    }
}
