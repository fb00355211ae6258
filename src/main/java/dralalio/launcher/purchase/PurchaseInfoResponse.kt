package dralalio.launcher.purchase

import kotlinx.serialization.Serializable

/**
 * The purchase information as returned by the API.
 */
@Serializable
data class PurchaseInfoResponse(
    private val expiryTimeMillis: Long,
    private val paymentState: Int) {

  val isPaid: Boolean
    get() = paymentState == 2
}
