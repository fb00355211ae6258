package dralalio.launcher.purchase

import com.android.billingclient.api.Purchase

/**
 * [PurchaseInfo] of a purchase as the billing library reports it, before it is stored.
 */
class GooglePurchaseInfo(private val purchase: Purchase) : PurchaseInfo {

    override val orderId: String
        get() = purchase.orderId

    /**
     * A billing library purchase has no second order id, so this is always null.
     */
    override val orderId2: String?
        get() = null

    override val purchaseToken: String
        get() = purchase.purchaseToken

    override val purchaseTime: Long
        get() = purchase.purchaseTime

    override fun toString(): String {
        return "GooglePurchaseInfo(${describe()})"
    }
}
