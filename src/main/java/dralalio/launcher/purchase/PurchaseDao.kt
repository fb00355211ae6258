/*
 * Declares the stored purchases' access: inserting a list, reading all rows once or as LiveData
 * for observers, and changing one field at a time, mostly keyed by purchase token.
 */
package dralalio.launcher.purchase

import androidx.lifecycle.LiveData

/** Room DAO of the Purchase table; [PurchaseDaoImpl] implements it. */
abstract class PurchaseDao {

    abstract fun insertAll(purchase: List<PurchaseEntitlement>)

    abstract fun updateJwtBySku(sku: String, jwt: String?)

    abstract fun updateSku(purchaseToken: String, sku: String)

    /**
     * Unlike the other single-field updates, this takes no purchase token, so which rows it
     * changes rests on the implementation.
     */
    abstract fun updateState(jwt: String?, flags: Int)

    abstract fun updateFlags(purchaseToken: String, flags: Int)

    abstract fun updateTimestamp(purchaseToken: String, purchaseTime: Long)

    abstract fun updateJwt(purchaseToken: String, jwt: String?)

    abstract fun updateOrderId(purchaseToken: String, orderId: String)

    abstract fun getAll(): List<PurchaseEntitlement>

    abstract fun observeAll(): LiveData<List<PurchaseEntitlement>>
}
