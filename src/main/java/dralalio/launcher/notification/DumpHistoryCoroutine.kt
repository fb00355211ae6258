/*
 * Fetches the active notification listener's dump on the Default dispatcher, then shows it in a
 * debug text dialog or reports an unknown error.
 */
package dralalio.launcher.notification

import app.launcher.ErrorReporter
import dralalio.launcher.R
import dralalio.launcher.util.AppOptionsDialogs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the active notifications' dump off the main thread and shows it in a debug dialog. */
internal class DumpHistoryCoroutine(
    private val factory: NotificationDialogFactory,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val dump = withContext(Dispatchers.Default) {
            factory.notificationManager.getActiveListenerHandle()?.dump
        }
        // Null covers both an absent listener handle and a handle without a dump.
        if (dump == null) {
            ErrorReporter.showUnknownError(factory.context)
            return
        }
        AppOptionsDialogs.showDebugTextDialog(factory.core, factory.context.getText(R.string.dialog_notif_log_title), dump)
    }
}
