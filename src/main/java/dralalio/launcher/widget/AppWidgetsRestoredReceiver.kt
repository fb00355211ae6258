package dralalio.launcher.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppWidgetsRestoredReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // action can be null; putting the constant first makes that case compare false rather than
        // throw.
        val action = intent.action
        // Only matches the restore action; nothing further is done with the result
        val hostRestored: Boolean =
            "android.appwidget.action.APPWIDGET_HOST_RESTORED" == action
    }
}
