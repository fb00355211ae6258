package dralalio.launcher.purchase

import com.auth0.android.jwt.JWT
import dralalio.launcher.core.FullCoreComponent

/**
 * Sorts the stored purchases by what they grant: a purchase unlocks pro only when it is paid, acknowledged, not
 * revoked or ignored, and carries a sign-in token (JWT) of the purchase server for its own SKU.
 */
object EntitlementResolver {

    open class Result(
        /** Purchases that unlock pro. */
        val entitlements: List<PurchaseEntitlement>,
        /** Paid or pending purchases that are not verified (yet). */
        val pendingEntitlements: List<PurchaseEntitlement>,
        /** Purchases that are paid and acknowledged, verified or not. */
        val activeEntitlements: List<PurchaseEntitlement>
    )

    /**
     * [allowExpired]: an expired token still counts (the verification refreshes it when the server is reachable);
     * otherwise only tokens within their lifetime count.
     */
    fun resolve(store: PurchaseStateStore, core: FullCoreComponent, purchases: List<PurchaseEntitlement>,
                allowExpired: Boolean): Result {
        val entitlements = purchases.filter { isEntitled(store, it, allowExpired) }
        /**
         * Purchases matching isTestOrFlag128 or hasFlag16 are never pending, even when not
         * entitled.
         */
        val pending = purchases.filter { purchase ->
            !purchase.isTestOrFlag128() && !purchase.hasFlag16() && purchase !in entitlements
        }
        val active = purchases.filter { it.isActive() }
        return Result(entitlements, pending, active)
    }

    internal fun hasValidToken(purchase: PurchaseEntitlement, allowExpired: Boolean): Boolean {
        val token = purchase.getJwt() ?: return false
        val jwt = try {
            JWT(token)
        } catch (e: Exception) {
            return false
        }
        // A token without an sku claim is accepted for any SKU. A token with one must name this
        // purchase's SKU.
        val sku = jwt.getClaim("sku").asString()
        if (sku != null && sku != purchase.sku) {
            return false
        }
        // isExpired(0) allows no clock leeway.
        return allowExpired || !jwt.isExpired(0)
    }

    private fun isEntitled(store: PurchaseStateStore, purchase: PurchaseEntitlement, allowExpired: Boolean): Boolean {
        // A SKU with no known product type never unlocks pro.
        return purchase.isActive() && store.getProductType(purchase.sku) != null && hasValidToken(purchase, allowExpired)
    }
}

/**
 * Checks the stored purchases after they changed: which unlock pro, and which the server verified but Google Play
 * has not been told about yet ([VerificationResult.purchases], to acknowledge).
 */
object PurchaseVerifier {

    class VerificationResult(result: EntitlementResolver.Result, val purchases: List<PurchaseRecord>) :
        EntitlementResolver.Result(result.entitlements, result.pendingEntitlements, result.activeEntitlements)

    fun verify(store: PurchaseStateStore, core: FullCoreComponent, purchases: List<PurchaseRecord>): VerificationResult {
        /**
         * Entitlement accepts expired tokens here, but acknowledgment below requires one still
         * within its lifetime.
         */
        val result = EntitlementResolver.resolve(store, core, purchases, true)
        val toAcknowledge = purchases.filter { purchase ->
            purchase.hasFlag1() && !purchase.isAcknowledged() && !purchase.hasFlag16() && !purchase.isTestOrFlag128() &&
                EntitlementResolver.hasValidToken(purchase, false)
        }
        return VerificationResult(result, toAcknowledge)
    }
}

/** A stored purchase, as the verification reads it. */
typealias PurchaseRecord = PurchaseEntitlement
