/*
 * Starts a quick purchase in the app's coroutine scope by querying details for the highlighted sku
 * of the current promo or of the default promo skus. It launches billing with the first result,
 * skipping billing when none come back. It then opens the pro screen, even when a BRException
 * interrupts.
 */
package dralalio.launcher.purchase

import android.view.View
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.launch

internal class QuickPurchaseFlowLambda(private val model: PurchaseModel, private val activityRef: WeakReference<View>, private val entryPoint: PurchaseEntryPoint) : (WeakReference<BaseActivity>) -> Unit {
    override fun invoke(activity: WeakReference<BaseActivity>) {
        model.app.launch {
            try {
                val skus = Collections.singletonList(model.currentPromo?.skus?.highlighted ?: model.promoSkus.highlighted)
                val details = model.querySkuDetails(skus, true)
                // A collected activity ends the coroutine here, so the pro screen never opens.
                val act = activity.get() ?: return@launch
                val first = details.firstOrNull()
                if (first != null) {
                    model.launchBillingFlow(act, first)
                }
            } catch (e: BRException) {
                // a failed quick purchase falls back to the pro screen below
            }
            model.openPro(activityRef.get(), entryPoint)
        }
    }
}
