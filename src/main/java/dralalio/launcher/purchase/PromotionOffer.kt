package dralalio.launcher.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import dralalio.launcher.R

/**
 * A time-limited pro offer (welcome or special offer) with its own SKUs.
 *
 * [messageId] is the offer's message; with [messageIdIsNumDays] it is formatted with the number of
 * days the offer still runs. [freeTrialText], when given, is shown instead and marks the offer as
 * highlighted.
 */
class PromotionOffer(
    context: Context,
    val timeWindow: TimeWindow,
    val skus: PurchaseOffers,
    val messageId: Int = 0,
    val messageIdIsNumDays: Boolean = false,
    val freeTrialText: CharSequence? = null
) {

    val highlighted: Boolean
        get() = freeTrialText != null

    /**
     * Built once at construction, so the day count is the one at that moment.
     */
    val description: CharSequence = freeTrialText ?: when {
        messageId == 0 -> context.getText(R.string.purchase_special_offer)
        // At least 1, so the offer's last partial day never reads as zero days.
        messageIdIsNumDays ->
            context.getString(messageId, maxOf(1, timeWindow.daysLeft(System.currentTimeMillis())))
        else -> context.getText(messageId)
    }

    override fun toString(): String {
        return "PromotionOffer(timeWindow=$timeWindow, skus=$skus, highlighted=$highlighted)"
    }

    /**
     * Only the application context is kept, not the passed context.
     */
    private val appContext: Context = context.applicationContext

    /** The offer's text, as the pro screen's countdown shows it. */
    val summary: CharSequence
        get() = description

    /** The offer's time window (its countdown ends at [TimeWindow.endTime]). */
    val product: TimeWindow
        get() = timeWindow

    /**
     * The same icon for every offer.
     */
    fun loadIcon(): Drawable? = ContextCompat.getDrawable(appContext, R.drawable.ic_niagara_outlined_with_spark)
}
