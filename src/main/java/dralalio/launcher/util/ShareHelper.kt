/*
 * Starts share and email activities from any Context: text shares go through a system chooser,
 * while mail goes out as a mailto SENDTO intent addressed to the support address. Each launch
 * passes an animation bundle from ViewAnimations, and launch failures are caught and handed to
 * ErrorReporter rather than thrown.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.launcher.ErrorReporter
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import dralalio.launcher.R

object ShareHelper {

    /**
     * The body is the untranslated app name and the store link, joined by the
     * concatenation_newline format.
     */
    fun shareApp(context: Context) {
        val name = context.getString(R.string.app_name_untranslated)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, name)
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.concatenation_newline,
                name,
                context.getString(R.string.play_store_link)))
        }

        try {
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-Activity Context such as
            // the application.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.pref_share))
                                          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                  or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                  or Intent.FLAG_ACTIVITY_TASK_ON_HOME),
                    ViewAnimations.makeSlideInBottomOptions(context))
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(context)
            ErrorReporter.recordException(e)
        }
    }

    fun shareText(context: Context, text: String, subject: String, chooserTitle: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        try {
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            or Intent.FLAG_ACTIVITY_TASK_ON_HOME),
                    ViewAnimations.makeSlideInBottomOptions(context))
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(context)
            ErrorReporter.recordException(e)
        }
    }

    /**
     * The subject comes from the mail_subject format with a fixed literal argument, and the body
     * is left empty.
     */
    fun sendFeedbackEmail(context: Context, sourceView: View? = null) {
        sendEmail(context, context.getString(R.string.mail_subject, "1.1.3"), "", sourceView)
    }

    fun sendEmail(context: Context, subject: String, text: String, sourceView: View?) {
        // SENDTO with a bare mailto: URI limits the targets to email apps; EXTRA_EMAIL takes a
        // String array, hence the one-element array.
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.support_mail_address)))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            addTaskFlags()
            sourceBounds = sourceView?.screenBounds
        }

        try {
            // A non-null sourceView always yields a clip-reveal bundle, so the slide-in fallback
            // applies only when no view is given.
            context.startActivity(
                    emailIntent,
                    sourceView?.let(ViewAnimations::makeClipRevealOptions) ?: ViewAnimations.makeSlideInBottomOptions(context)
            )
        } catch (e: ActivityNotFoundException) {
            // This catch sits before the general one so that a missing mail app gets its own
            // message instead of the generic error report.
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }

    // "Contact us" of the settings: the feedback mail
    fun contactViaMail(context: Context) = sendFeedbackEmail(context)
}
