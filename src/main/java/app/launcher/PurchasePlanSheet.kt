package app.launcher

import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.util.BRException
import kotlinx.coroutines.launch

/**
 * The plans of the pro screen: the yearly plan on the highlighted button, the monthly plan and the lifetime
 * purchase (or the yearly plan with its free trial) below; a tap starts Google Play's purchase flow.
 */
internal class PurchasePlanSheet(session: BillingSession, private val store: PurchaseStateStore) : PurchaseItemView(session) {

    override val isSubscription: Boolean
        get() = true

    override fun setPriceTexts(title: CharSequence, price: CharSequence, footnote: CharSequence) {
        val offers = purchaseManager.getOffers()
        val promo = purchaseManager.getSkuOffers()
        // A promoted lifetime offer, or no free-trial eligibility, puts the lifetime purchase on
        // the third button; otherwise that button shows the yearly plan with its trial.
        val footnoteSku = if (promo?.lifetime != null || !isFreeTrialEligible) {
            promo?.lifetime ?: offers.lifetime
        } else {
            promo?.yearly ?: offers.yearly
        }
        // For each plan, a promotional offer takes precedence over the regular one.
        bindPlan(primaryButton, price, promo?.yearly ?: offers.yearly)
        bindPlan(secondaryButton, title, promo?.monthly ?: offers.monthly)
        bindPlan(tertiaryButton, footnote, footnoteSku)
    }

    private fun bindPlan(button: android.widget.TextView, text: CharSequence, details: SkuDetails?) {
        button.text = text
        // A plan without details is hidden, and a click on it does nothing.
        button.visibility = if (details != null) android.view.View.VISIBLE else android.view.View.GONE
        button.setOnClickListener {
            val sku = details ?: return@setOnClickListener
            // Runs in the activity's lifecycle scope, so the flow is cancelled if the activity is
            // destroyed.
            activity.lifecycleScope.launch {
                try {
                    store.launchPurchaseFlow(activity, sku)
                } catch (e: BRException) {
                    // cancelled or failed: the sheet stays for another try
                }
            }
        }
    }
}
