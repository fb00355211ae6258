/*
 * Opens web links in two ways: as a plain view intent with a reveal or slide animation, or in a
 * custom tab styled with the app's colors and slide animations. It also builds clickable text
 * spans that open a custom tab. Both openers catch launch failures: a missing handler shows the
 * not-available message, and any other exception goes to error reporting.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabsIntent

import app.launcher.ContextColors
import app.launcher.ErrorReporter
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import app.launcher.reportError

import dralalio.launcher.R

object LinkOpener {
    private fun createViewIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    fun openUrl(context: Context, url: String, source: View?) {
        val intent = createViewIntent(url)
        intent.addTaskFlags()
        // The bounds of the tapped view go to the target app; they are null when no source view is
        // given.
        intent.sourceBounds = source?.screenBounds

        // The clip reveal starts from the source view; the slide-in from the bottom is used
        // whenever makeClipRevealOptions returns null.
        val options =
            ViewAnimations.makeClipRevealOptions(source) ?: ViewAnimations.makeSlideInBottomOptions(context)

        try {
            context.startActivity(intent, options)
        } catch (ex: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (ex: Exception) {
            ErrorReporter.reportUnknownError(context, ex)
        }
    }

    fun openCustomTab(context: Context, url: String) {
        val customTab = CustomTabsIntent.Builder().apply {
            setStartAnimations(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
            setExitAnimations(context, R.anim.slide_in_top, R.anim.slide_out_bottom)
            setToolbarColor(ContextColors.getColor(context, R.color.niagara_dark_blue))
            setSecondaryToolbarColor(ContextColors.getColor(context, R.color.niagara_dark_blue_variant_dark))
            setShowTitle(true)
        }.build()

        // The task flags are applied with excludeFromRecents set to false, whereas openUrl uses
        // addTaskFlags' default.
        customTab.intent.addTaskFlags(excludeFromRecents = false)

        try {
            customTab.launchUrl(context, Uri.parse(url))
        } catch (ex: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (ex: Exception) {
            ex.reportError(context)
        }
    }

    /**
     * The span keeps the context so it can resolve the link color when drawn and launch the custom
     * tab when tapped.
     */
    private class LinkSpan(val context: Context, val url: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            openCustomTab(context, url)
        }

        override fun updateDrawState(drawState: TextPaint) {
            drawState.color = ContextColors.getColor(context, R.color.niagara_mid_blue)
            drawState.isUnderlineText = true
        }
    }

    fun appendLearnMoreLink(context: Context, text: SpannableStringBuilder, url: String) {
        // The span covers only the appended label, so text already in the builder stays unstyled
        // and cannot be clicked.
        text.append(context.getText(R.string.button_learn_more), LinkSpan(context, url), 0)
    }

    fun openUrlFromResource(context: Context, @StringRes urlResId: Int, source: View?) {
        openUrl(context, context.getString(urlResId), source)
    }

    // The opener itself, as callers that take it as an instance name it
    val instance: LinkOpener
        get() = this

    // Appends a "learn more" link to the message
    fun appendLink(context: Context, text: SpannableStringBuilder, url: String) = appendLearnMoreLink(context, text, url)
}
