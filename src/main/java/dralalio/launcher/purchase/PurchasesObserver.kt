/*
 * Caches each emitted purchase list on the manager and starts its verification without blocking
 * the observer callback.
 */
package dralalio.launcher.purchase

import androidx.lifecycle.Observer
import kotlinx.coroutines.launch

internal class PurchasesObserver(
    private val manager: PurchaseVerificationManager
) : Observer<List<PurchaseEntitlement>> {
    override fun onChanged(list: List<PurchaseEntitlement>) {
        val core = manager.appCore
        manager.cachedPurchases = list
        // onChanged returns at once; verification runs later in the app core's scope.
        core.launch {
            VerifyPurchasesBlock(manager, list).invoke()
        }
    }
}
