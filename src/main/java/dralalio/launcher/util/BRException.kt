package dralalio.launcher.util

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/**
 * A billing request that ended with a [BillingResult] other than OK.
 */
class BRException(val result: BillingResult) : Exception(
    "Billing response code ${result.responseCode}: ${result.debugMessage}"
) {
    /**
     * Only these three service codes count as retryable; any other response code is final.
     */
    val isRetryable = result.responseCode in arrayOf(
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
    )
}
