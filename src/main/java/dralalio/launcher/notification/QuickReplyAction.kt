/*
 * Sends typed reply text back through a notification action's pending intent, storing it under the
 * remote input's result key, then logs the send.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.AppComponent
import app.launcher.ErrorReporter

class QuickReplyAction(
    val notification: NotificationItem,
    val sender: NotificationAction,
    val action: Notification.Action,
    private val pendingIntent: PendingIntent,
    private val remoteInput: RemoteInput,
    val choices: List<CharSequence>,
) {
    fun sendReply(component: AppComponent, text: CharSequence) {
        val replyIntent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val replyBundle = Bundle()
        replyBundle.putString(remoteInput.resultKey, text.toString())
        // The bundle holds only this input's result key, and the results are attached to the
        // intent against the action's remote inputs.
        RemoteInput.addResultsToIntent(action.remoteInputs, replyIntent, replyBundle)
        try {
            pendingIntent.send(component.context, 0, replyIntent)
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled intent shows an error to the user, but the event below is logged either
            // way.
            ErrorReporter.showUnknownError(component.context)
        }
        component.backupManager2.logEvent("quick_reply_sent")
    }
}
