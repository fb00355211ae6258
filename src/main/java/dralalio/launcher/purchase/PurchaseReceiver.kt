package dralalio.launcher.purchase

import com.android.billingclient.api.SkuDetails
import dralalio.launcher.util.BRException

/**
 * The pro screen's view of the purchase model: the plans Google Play offers (regular and, during a promotion,
 * the promotion's), whether all plans are listed, and the pro state.
 */
class PurchaseReceiver(private val store: PurchaseStateStore, private val onPlansToggled: () -> Unit) {
    /**
     * All three stay null until loadOffers succeeds. The activity shows the Play Services error
     * sheet while they are all null.
     */
    private var offers: PeriodSkus<SkuDetails?> = PeriodSkus(null, null, null)
    /**
     * Null when no promotion is active or its offers have not been loaded.
     */
    private var promoOffers: PeriodSkus<SkuDetails?>? = null
    /**
     * Flipped by showPlans. It lets a pro user see the plans list instead of no sheet.
     */
    private var plansScreen = false

    /** The purchase model the screen buys through. */
    val currentPromo: PurchaseStateStore
        get() = store

    fun getBilling(): PurchaseFlags = store.getPurchaseState()

    fun hasActivePurchase(): Boolean = store.getPurchaseState().isSubscribed

    fun hasLifetimePurchase(): Boolean = store.getPurchaseState().hasProIap

    fun isPromoActive(): Boolean = store.getActiveOffer() != null

    /** A subscriber may switch between the monthly and the yearly plan, unless a purchase is under way. */
    fun canChangeSubPeriod(): Boolean = store.getPurchaseState().isSubscribed && !store.isPurchaseFlowActive()

    fun isOnPlansScreen(): Boolean = plansScreen

    /** Lists all plans, or goes back from the list. */
    fun showPlans() {
        plansScreen = !plansScreen
        onPlansToggled()
    }

    fun getOffers(): PeriodSkus<SkuDetails?> = offers

    fun getSkuOffers(): PeriodSkus<SkuDetails?>? = promoOffers

    /** Reads the plans' details from Google Play; false when billing could not answer. */
    suspend fun loadOffers(): Boolean {
        return try {
            // If this query throws, offers keeps its earlier value. If only the promotion query
            // throws, offers is new but promoOffers is stale.
            offers = query(store.getProSkus().let { PeriodSkus<String?>(it.monthly, it.yearly, it.lifetime) })
            promoOffers = store.getActiveOffer()?.let { query(it.skus) }
            true
        } catch (e: BRException) {
            false
        }
    }

    private suspend fun query(skus: PeriodSkus<String?>): PeriodSkus<SkuDetails?> {
        // Subscriptions and the in-app SKU are queried separately. A null SKU is left out of the
        // query, and a SKU missing from the answer stays null.
        val subs = store.querySkuDetails(listOfNotNull(skus.monthly, skus.yearly), true)
        val iap = store.querySkuDetails(listOfNotNull(skus.lifetime), false)
        return PeriodSkus(
            subs.firstOrNull { it.sku == skus.monthly },
            subs.firstOrNull { it.sku == skus.yearly },
            iap.firstOrNull { it.sku == skus.lifetime }
        )
    }
}
