/*
 * A clickable span that opens its url with an ACTION_VIEW intent and draws the link in the app's
 * blue, underlined.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import dralalio.launcher.R

/**
 * Link in the first-start terms text that opens the privacy policy (or, for [TermsLinkSpan], the terms).
 */
open class PrivacyLinkSpan(private val context: Context, private val url: String = URL) : ClickableSpan() {

    override fun onClick(widget: View) {
        // NEW_TASK lets the start work when context is not an activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app able to open the link, a short toast is shown instead of the exception
            // escaping.
            Toast.makeText(context, R.string.error_app_not_available, Toast.LENGTH_SHORT).show()
        }
    }

    override fun updateDrawState(drawState: TextPaint) {
        // Replaces the default link colour with the app's own blue.
        drawState.color = ContextColors.getColor(context, R.color.niagara_mid_blue)
        drawState.isUnderlineText = true
    }

    companion object {
        private const val URL = "https://homescreen.example/privacy"
    }
}
