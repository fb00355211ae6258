/*
 * Describes a purchase by order ids, token and epoch-millis time, and derives from that time a
 * within-the-last-hour check and a GMT-stamped description string.
 */
package dralalio.launcher.purchase

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Representation of purchase info.
 */
interface PurchaseInfo {
  val orderId:          String
  val orderId2:         String?
  val purchaseToken:    String
  val purchaseTime:     Long

  val isPurchasedWithinHour: Boolean get() {
    val diff = System.currentTimeMillis() - purchaseTime
    // Both bounds are inclusive, so exactly 3,600,000 ms ago still counts; a purchaseTime in the
    // future gives a negative diff and false.
    return diff in (0L..3600_000L)
  }

  fun describe(): String {
    // Set up formatter and convert time to GMT
    //noinspection SimpleDateFormat
    val formatter = SimpleDateFormat("yy.MM.dd-HH:mm-z", Locale.ROOT).apply {
      timeZone = TimeZone.getTimeZone("GMT")
    }
    val token = if (purchaseToken.isEmpty()) "unknown" else purchaseToken
    return "$token--${formatter.format(purchaseTime)}"
  }
}
