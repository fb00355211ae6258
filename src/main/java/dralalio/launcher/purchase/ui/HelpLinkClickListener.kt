/*
 * On each click, opens a fixed help article in a custom tab through LinkOpener, passing along the
 * billing session's UI connection.
 */
package dralalio.launcher.purchase.ui

import android.view.View
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.util.LinkOpener

internal class HelpLinkClickListener(private val billingSession: BillingSession) : View.OnClickListener {

    override fun onClick(v: View) {
        LinkOpener.openCustomTab(billingSession.getUiConnection(), "https://help.app.example/article/40-pro-features")
    }
}
