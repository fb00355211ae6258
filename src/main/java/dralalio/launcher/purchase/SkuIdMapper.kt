/*
 * Maps an entitlement to the text its describe call returns.
 */
package dralalio.launcher.purchase

internal object SkuIdMapper : (PurchaseEntitlement) -> CharSequence {
    override fun invoke(entitlement: PurchaseEntitlement): CharSequence = entitlement.describe()
}
