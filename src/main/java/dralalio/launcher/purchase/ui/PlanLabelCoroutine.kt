package dralalio.launcher.purchase.ui

import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchasePeriod
import dralalio.launcher.core.AppEnvironment
import kotlinx.coroutines.CoroutineScope

/**
 * Labels the plan-switch button after the currently active purchase period;
 * the label stays as it is when no period is active.
 */
internal class PlanLabelCoroutine(
    private val buttonLabel: TextView,
    private val environment: AppEnvironment,
    private val billingSession: BillingSession
) : suspend (CoroutineScope) -> Unit {

    /**
     * setText must run on the main thread, so start this from a main-thread scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The button always names the other plan as its target.
        when (environment.purchaseManager.getActivePurchasePeriod()) {
            PurchasePeriod.MONTHLY -> buttonLabel.setText(R.string.sub_button_upgrade_to_yearly)
            PurchasePeriod.YEARLY -> buttonLabel.setText(R.string.sub_button_downgrade_to_monthly)
            else -> {
            }
        }
    }
}
