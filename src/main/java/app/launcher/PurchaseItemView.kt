/*
 * Fills a purchase sheet with help and plans buttons, a renewal and trial headline, and three
 * price texts built from store offers. bindContent sets up the buttons and the header. For each of
 * the monthly, yearly and footer slots it pairs a reference offer with an optional test offer and
 * passes them to buildPriceText. That method picks which offer to show, adds trial, period,
 * reduced-price and asterisk wording, and returns two-line styled text. Subclasses place the
 * results through setPriceTexts and may override the enabled flags; purchaseManager, pricing and
 * sheetView come from the superclass.
 */
package app.launcher

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import dralalio.launcher.R
import launcher.PurchaseSheet
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchasePeriod
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.SwitchCaseException
import com.android.billingclient.api.SkuDetails
import kotlin.math.floor

abstract class PurchaseItemView(c: BillingSession) : PurchaseSheet(c, R.layout.purchase_sheet_purchase_plan) {
    private val tertiaryButtonView: TextView = sheetView.findViewById(R.id.button_tertiary)
    protected val helpButton: TextView = sheetView.findViewById(R.id.button_small_help)
    private val actionButton: TextView = sheetView.findViewById(R.id.button_small_all_plans)
    private val dividerButton: TextView = sheetView.findViewById(R.id.divider_button_small)
    /**
     * Looked up while the object is being built, so the superclass must already have sheetView
     * inflated by then.
     */
    private val priceView: TextView = createPriceView()

    private val helpEnabled = true
    /**
     * Read once at construction, so a purchase made while the sheet is open does not change
     * whether the plans button shows.
     */
    private val actionEnabled = purchaseManager.hasActivePurchase() ||
            purchaseManager.hasLifetimePurchase()

    private var freeTrialEligible = false

    override val extraTextView: TextView
        get() = priceView

    protected abstract val isSubscription: Boolean

    protected open val isActionEnabled: Boolean
        get() = actionEnabled

    protected open val isHelpEnabled: Boolean
        get() = helpEnabled

    protected open val isFreeTrialEligible: Boolean
        get() = freeTrialEligible

    protected val tertiaryButton: TextView
        get() = tertiaryButtonView

    /**
     * Receives the monthly text, the yearly text and the footer text, in that order, as built by
     * bindContent.
     */
    abstract fun setPriceTexts(title: CharSequence, price: CharSequence, footnote: CharSequence)

    override fun bindContent() {
        val helpButton = helpButton
        if (isHelpEnabled) {
            helpButton.isVisible = true
            helpButton.setOnClickListener {
                val link = HELP_PURCHASE_URL
                LinkOpener.instance.openCustomTab(activity, link)
            }
        } else {
            helpButton.isVisible = false
        }

        val actionButton = actionButton
        if (isActionEnabled) {
            actionButton.isVisible = true
            // Only the label changes with the current screen; the listener set below is the same
            // in both cases.
            val plansScreen = purchaseManager.isOnPlansScreen()
            val text = if (!plansScreen)
                R.string.purchase_view_plans
            else
                R.string.button_go_back
            actionButton.setText(text)
            actionButton.setOnClickListener {
                purchaseManager.showPlans()
            }
        } else {
            actionButton.isVisible = false
        }

        // The divider only makes sense between two visible buttons, so it is hidden if either one
        // is off.
        dividerButton.isVisible = isHelpEnabled && isActionEnabled

        val trialEligible = purchaseManager.getBilling().isTrialEligible()

        val extraText = activity.formatString(R.string.concatenation_dot,
                R.string.sub_button_renewal_automatic, R.string.sub_button_cancel)
        val sequence1 = if (trialEligible)
            R.string.purchase_free_trial_notice
        else
            R.string.purchase_free_trial_participated_notice
        // Puts the renewal-and-cancel line first and the trial notice on the next line; firstText
        // takes precedence over the unset firstRes.
        val text = activity.formatString(R.string.concatenation_newline,
                secondRes = sequence1, firstText = extraText)
        // Non-subscription sheets start the headline with an asterisk, matching the trailing
        // asterisk that buildPriceText adds to their non-lifetime prices.
        val headline = if (!isSubscription)
            activity.getString(R.string.asterisk_at_the_beginning, text)
        else
            text
        headerTextView.apply {
            isVisible = true
            setText(headline)
        }

        val existingOffers = purchaseManager.getOffers()
        // May be null; the safe calls then pass null test offers, so every slot falls back to the
        // reference offer.
        val testOffers = purchaseManager.getSkuOffers()

        val title1 = buildPriceText(existingOffers.monthly, testOffers?.monthly, false)
        val title2 = buildPriceText(existingOffers.yearly, testOffers?.yearly, false)
        // With the base default of false for free-trial eligibility, the footer shows the lifetime
        // offer unless a subclass reports eligibility and no test lifetime offer exists.
        val footnoteSku = if (testOffers?.lifetime != null || !isFreeTrialEligible)
            existingOffers.lifetime
        else
            existingOffers.yearly
        val footnoteCompareSku = testOffers?.lifetime ?: existingOffers.lifetime
        val footnote = buildPriceText(footnoteSku, footnoteCompareSku, true)

        setPriceTexts(title1, title2, footnote)
    }

    private fun buildPriceText(
            referenceSku: SkuDetails?,
            testSku: SkuDetails?,
            isFooter: Boolean
    ): CharSequence {
        val existingSku = referenceSku
        val currentSku = testSku

        // A test offer that is pricier than the matching reference offer is not shown
        val displaySku = currentSku
                ?.takeIf { sku ->
                    if (existingSku == null ||
                            sku.getPriceCurrencyCode() != existingSku.getPriceCurrencyCode()) return@takeIf true
                    val existingPrice = existingSku.getPriceAmountMicros()
                    val currentPrice = sku.getPriceAmountMicros()
                    // A test offer is also kept when there is no reference offer or its currency
                    // differs, because micros in two currencies cannot be compared.
                    currentPrice <= existingPrice
                }
                ?: existingSku

        // The reference offer is only compared against when another offer is shown instead
        val compareSku = if (currentSku == null || existingSku == displaySku) null else existingSku

        // Reached only when both offers are null, so the slot falls back to a generic upgrade
        // label.
        if (displaySku == null) {
            return context.getString(R.string.upgrade_to_pro)
        }

        val trialText = when {
            // Trial wording is limited to the footer slot and to users the billing object reports
            // as trial eligible.
            !isFooter || !purchaseManager.getBilling().isTrialEligible() -> null
            else -> when (displaySku.getFreeTrialPeriod()) {
                "P1W" -> R.string.sub_button_free_week
                "P4W2D" -> R.string.sub_button_free_month
                "P2W" -> if (compareSku?.getFreeTrialPeriod() == "P1W") {
                    // Chosen only when the reference offer being compared against had the shorter
                    // trial code; any code not listed here gives no trial text.
                    R.string.sub_button_two_free_weeks_instead_of_one
                } else {
                    R.string.sub_button_two_free_weeks
                }
                "P8W5D" -> R.string.sub_button_free_two_months
                else -> null
            }
        }?.let { context.getText(it) }

        // An unrecognised period aborts binding with SwitchCaseException instead of showing a
        // price without a period.
        val subscriptionPeriod = pricing.getPeriodType(displaySku.getSubscriptionPeriod())
                ?: throw SwitchCaseException("null")
        val periodText = when (subscriptionPeriod) {
            PurchasePeriod.MONTHLY -> R.string.sub_button_period_month
            PurchasePeriod.YEARLY -> R.string.sub_button_period
            PurchasePeriod.LIFETIME -> R.string.iap_button_period
        }.let { context.getString(it) }
        // A trial label, when present, replaces the usual subscription or one-time purchase title.
        val titleText = trialText
                ?: if (subscriptionPeriod == PurchasePeriod.LIFETIME) {
                    context.getString(R.string.iap_button)
                } else {
                    context.getString(R.string.sub_button_v2)
                }

        var priceText = if (compareSku != null &&
                compareSku.getPriceCurrencyCode() == displaySku.getPriceCurrencyCode() &&
                compareSku.getPriceAmountMicros() > displaySku.getPriceAmountMicros()) {
            // Shows the higher reference price next to the shown price, but only when both use the
            // same currency and the reference really costs more.
            context.getString(R.string.concatenation_reduced_price_with_period,
                    compareSku.getPrice(), displaySku.getPrice(), periodText)
        } else {
            context.getString(R.string.concatenation_price_with_period,
                    displaySku.getPrice(), periodText)
        }

        if (compareSku != null &&
                compareSku.getPriceCurrencyCode() != displaySku.getPriceCurrencyCode()) {
            val percent = calculateDiscountPercent(compareSku, displaySku)
            if (percent > 0) {
                val discountText = activity.getString(R.string.purchase_discount_message, "$percent%")
                priceText = context.getString(R.string.concatenation_dot, priceText, discountText)
            }
        }

        if (trialText != null) {
            // Wraps the already built price, including any reduced-price wording, in the
            // free-trial sentence.
            priceText = context.getString(R.string.sub_button_price_free_trial, priceText)
        }

        // Only non-lifetime prices on a non-subscription sheet get the trailing asterisk that
        // refers back to the headline.
        val disclaimerText = if (isSubscription)
            priceText
        else if (subscriptionPeriod == PurchasePeriod.LIFETIME)
            priceText
        else
            context.getString(R.string.asterisk_at_the_end, priceText)

        // Only the price line goes through TextLimiter.truncate with a limit of 63; the title line
        // is appended unchanged.
        val limitedText = TextLimiter.truncate(disclaimerText, 63)
        val relativeSpan = RelativeSizeSpan(6f / 7f)

        // The span covers only the appended price text, so the title keeps full size and the price
        // line is drawn at six sevenths of it.
        return SpannableStringBuilder()
                .append(titleText)
                .append('\n')
                .append(limitedText, relativeSpan, 0)
    }

    private fun calculateDiscountPercent(
            monthlySku: SkuDetails?,
            yearlySku: SkuDetails?
    ): Int {
        // Returns 0 when either offer is missing or when the periods are not monthly and yearly,
        // in that order.
        if (monthlySku == null || yearlySku == null) return 0
        val monthlyPeriod = monthlySku.getSubscriptionPeriod()
        val yearlyPeriod = yearlySku.getSubscriptionPeriod()

        if (pricing.getPeriodType(monthlyPeriod) != PurchasePeriod.MONTHLY ||
                pricing.getPeriodType(yearlyPeriod) != PurchasePeriod.YEARLY) return 0
        val monthlyAmount = monthlySku.getPriceAmountMicros()
        val yearlyAmount = yearlySku.getPriceAmountMicros()

        val annualFullAmount = monthlyAmount * 12L
        // A yearly price above twelve monthly payments has no discount to show, so 0 is returned
        // instead of a negative value.
        if (annualFullAmount < yearlyAmount) return 0

        val discount1 = yearlyAmount.toDouble() / annualFullAmount
        val discount2 = (1.0 - discount1)
        val discount3 = discount2 * 100.0
        // Example: 10,000,000 micros monthly gives 120,000,000 a year; a 90,000,000 yearly price
        // gives a ratio of 0.75, so 25 is returned. Fractions are floored, never rounded up.
        return floor(discount3).toInt()
    }

    protected val rootView: ViewGroup
        get() = sheetView

    @JvmName("extraTextViewOf")
    protected fun getExtraTextView(): TextView = priceView

    @JvmName("tertiaryButtonOf")
    protected fun getTertiaryButton(): TextView = tertiaryButtonView

    /**
     * Exposes the same pricing store that buildPriceText uses to classify periods.
     */
    protected fun getPurchaseModel(): PurchaseStateStore = pricing

    // The highlighted price button of the sheet
    private fun createPriceView(): TextView = sheetView.findViewById(R.id.button_primary)

    companion object {
        private const val HELP_PURCHASE_URL = "https://help.vendor.example/article/10-purchase-help"
    }
}

/** A two-argument format string (e.g. R.string.concatenation_dot) filled with strings or string resources. */
private fun Context.formatString(formatRes: Int, firstRes: Int = 0, secondRes: Int = 0,
                                 firstText: CharSequence? = null, secondText: CharSequence? = null): String {
    val first = firstText ?: getText(firstRes)
    val second = secondText ?: getText(secondRes)
    return getString(formatRes, first, second)
}
