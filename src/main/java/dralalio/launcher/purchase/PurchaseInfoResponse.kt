package dralalio.launcher.purchase

import kotlinx.serialization.Serializable

/**
 * The purchase information as returned by the API.
 */
@Serializable
data class PurchaseInfoResponse(
    private val expiryTimeMillis: Long,
    private val paymentState: Int) {

  /**
   * paymentState 2 is the only value that makes this true, and the same test is used for
   * isFreeTrial.
   */
  val isPaid: Boolean
    get() = paymentState == 2

  /** Google Play's paymentState 2: the subscription runs in its free trial. */
  val isFreeTrial: Boolean
    get() = paymentState == 2
}
