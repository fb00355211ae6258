/*
 * Bottom sheet shown while a purchase is being verified. It shows the loading text and the detail
 * view, and it stays up for at least three seconds after it is created.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import kotlinx.coroutines.delay

internal class VerificationRunningSheet(session: BillingSession) : BottomSheet(session) {
    private val createdAtMillis = System.currentTimeMillis()

    override suspend fun dismissSuspend() {
        // Keeps the sheet shown until three seconds have passed since it was created.
        val delay = 3000 - (System.currentTimeMillis() - createdAtMillis)
        // For example, a sheet created 1200 ms ago waits 1800 ms. Past three seconds the value is
        // negative, and delay returns at once.
        delay(delay)
        super.dismissSuspend()
    }

    override fun bindContent() {
        loadingText.visibility = View.VISIBLE
        loadingText.text = activity.getText(R.string.purchase_loading_verification)
        detailTextView().visibility = View.VISIBLE
    }
}
