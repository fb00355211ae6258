package dralalio.launcher.util

import dralalio.launcher.purchase.PurchaseInfo

class PVException(val code: Int, val purchase: PurchaseInfo?, cause: Throwable?): Exception(
        buildString {
            append("Error code ").append(code)
            /**
             * With a cause message this reads "Error code 7: <message>"; otherwise it reads "Error
             * code 7: No message attached."
             */
            append(cause?.message?.let { ": $it" } ?: ": No message attached.")
        }, cause) {
    val retryable = arrayOf(7, 4, 2, 3, 9, 10).contains(code)
    // Code 0 is neither retryable nor permanent.
    val success = code == 0

    // Errors that retrying cannot mend: the server does not know the purchase (1), Google Play refused the
    // acknowledgement (6), or Google Play no longer has the purchase (8); verification waits for a retry then
    val isPermanent = arrayOf(1, 6, 8).contains(code)
}
