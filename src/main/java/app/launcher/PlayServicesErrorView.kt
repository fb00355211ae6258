/*
 * Turns the purchase sheet into an error notice: it shows the no-Play-services message and a
 * learn-more button that opens a help article in a custom tab.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import launcher.PurchaseSheet
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.util.LinkOpener

class PlayServicesErrorView(c: BillingSession) : PurchaseSheet(c)  {

    override fun bindContent() {
        loadingText.visibility = View.VISIBLE
        loadingText.text = activity.getText(R.string.error_no_play_services)

        primaryButton.visibility = View.VISIBLE
        primaryButton.text = activity.getText(R.string.button_learn_more)
        // The click only opens the article; this view starts no purchase flow.
        primaryButton.setOnClickListener {
            LinkOpener.instance.openCustomTab(activity, "https://help.vendor.example/article/pro-without-google-services")
        }
    }

}
