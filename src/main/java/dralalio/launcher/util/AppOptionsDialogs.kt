/*
 * Shows launcher dialogs through a component's dialog manager, each one set up by a builder lambda
 * that sets its text, message and a single button. The share path works differently: it launches
 * ShowUsageDumpContinuation as a coroutine on the component instead of opening a dialog directly.
 */
package dralalio.launcher.util

import app.launcher.AppEntry
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.launch

object AppOptionsDialogs {
    /** Shows the options/actions dialog for a specific launcher entry. */
    fun showAppOptions(component: AppComponent, entry: AppEntry) {
        component.dialogManager.show {
            setButtonText(entry.displayName)
            setIcon(entry.icon, solarIcon = false)
            setMessage(R.string.app_options_app_list_blacklist_add_summary)
            // Adds the entry to the widget feed and ignores both click arguments.
            addButton(R.string.app_options_blacklist_add) { _, _ -> component.feeds.widgetFeed.add(entry) }
        }
    }

    fun showDebugTextDialog(component: CoreComponent, title: CharSequence, message: String) {
        component.dialogManager.show {
            setButtonText(title)
            setMessage(message)
            // Copies the same message string the dialog shows, using the dialog's own context.
            addButton(R.string.dialog_debug_copy) { actionDialog, _ ->
                LauncherUtil.copyToClipboard(actionDialog.context, text = message)
            }
        }
    }

    fun launchShareDialog(component: AppComponent) {
        component.launch(block = ShowUsageDumpContinuation(component))
    }
}
