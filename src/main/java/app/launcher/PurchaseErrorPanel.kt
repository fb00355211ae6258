/*
 * Shows the purchase panel's cancelled-subscription state: setPriceTexts makes the info text,
 * extra text, help button and tertiary button visible with resubscribe wording. The help button
 * restores purchases and shows the result, while the tertiary button, labelled with completeText,
 * opens the plans screen. The two overridden flags report the private fields resubscribeVisible
 * and cancelVisible.
 */
package app.launcher

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession

class PurchaseErrorPanel(c: BillingSession) : PurchaseItemView(c) {

    private var resubscribeVisible = false
    private var cancelVisible = false

    override val isActionEnabled: Boolean get() {
        return resubscribeVisible
    }

    override val isSubscription: Boolean get() {
        return cancelVisible
    }

    /**
     * Only completeText is shown, as the tertiary button's label; payText and yearlyMonthlyCost go
     * unused here.
     */
    override fun setPriceTexts(completeText: CharSequence, payText: CharSequence, yearlyMonthlyCost: CharSequence) {
        rootView.findViewById<View>(R.id.info_text_view).let {
            it.visibility = View.VISIBLE
            (it as TextView).setText(R.string.purchase_sub_cancelled_explanation)
        }

        getExtraTextView().let {
            it.visibility = View.VISIBLE
            it.text = context.getString(R.string.asterisk_at_the_beginning, context.getString(R.string.purchase_sub_resubscribe_explanation))
        }

        // The asterisk after the button label pairs with the asterisk placed before the extra
        // explanation text.
        helpButton.let {
            it.visibility = View.VISIBLE
            it.text = context.getString(R.string.asterisk_at_the_end, context.getString(R.string.sub_button_resubscribe))
            it.setOnClickListener {
                getPurchaseModel().restorePurchasesAndShowResult()
            }
        }

        getTertiaryButton().let {
            it.visibility = View.VISIBLE
            it.text = completeText
            it.setOnClickListener {
                purchaseManager.showPlans()
            }
        }
    }
}
