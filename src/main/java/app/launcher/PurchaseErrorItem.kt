/*
 * Shows a failure report on the purchase sheet when the billing session holds a purchase error,
 * and does nothing when it holds none. The header, message text and both buttons are made visible.
 * The message is built from a reason line, a contact line, the error's own message and, in one
 * case, a refund note. Retry hands control back to the session, and contact opens an email with
 * the error details.
 */
package app.launcher

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import launcher.PurchaseSheet
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.util.ShareHelper

class PurchaseErrorItem(c: BillingSession) : PurchaseSheet(c) {

    override fun bindContent() {
        val error = pricing.purchaseError ?: return
        // True when the purchase's retryable field is false; that picks the "not completed" header
        // and adds the refund paragraph.
        val retryable = !error.purchase.retryable
        val header = if (retryable) R.string.purchase_not_completed else R.string.purchase_failed
        val text = buildString {
            // Code 2 picks the time message; any other code picks the generic one.
            if (error.code == 2) append(activity.getString(R.string.purchase_failed_time))
            else append(activity.getString(R.string.purchase_failed_unknown))
            append(' ').append(activity.getString(R.string.purchase_failed_contact_developer))
            append("\n\n")
            append(error.message)
            if (retryable) {
                append("\n\n").append(activity.getString(R.string.purchase_not_completed_refund))
            }
        }
        headerTextView.apply {
            visibility = View.VISIBLE
            setText(activity.getString(header))
        }
        loadingText.apply {
            visibility = View.VISIBLE
            setText(text)
        }
        primaryButton.apply {
            visibility = View.VISIBLE
            setText(activity.getText(R.string.purchase_failed_button_retry))
        }
        secondaryButton.apply {
            visibility = View.VISIBLE
            setText(activity.getText(R.string.purchase_failed_button_contact))
        }
        primaryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pricing.retry()
            }
        })
        // The mail uses the error captured when the sheet was bound, not any later one.
        secondaryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ShareHelper.sendEmail(
                    activity,
                    activity.getString(R.string.purchase_failed_error_mail_subject),
                    activity.getString(
                        R.string.purchase_failed_error_mail_text,
                        error.message,
                        "1.1.3",
                        error.purchase.code
                    ),
                    v
                )
            }
        })
    }
}
