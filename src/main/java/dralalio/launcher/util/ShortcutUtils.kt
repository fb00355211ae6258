package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps

/** Helpers of the shortcut flows. */
object ShortcutUtils {

    /** The pin request an Oreo+ shortcut configuration activity returned, if any. */
    fun getPinItemRequest(data: Intent): LauncherApps.PinItemRequest? = LauncherUtil.getPinItemRequest(data)

    /** Whether the launcher is the default home app (only that one may read and start shortcuts). */
    fun isDefaultLauncher(context: Context): Boolean = LauncherUtil.isDefaultLauncher(context)

    /**
     * Whether a legacy install-shortcut request is left alone: it has no intent, or its intent only starts an app
     * the app list shows already.
     */
    fun shouldIgnore(intent: Intent?): Boolean {
        // A request without an intent has nothing to add.
        if (intent == null) return true
        // An app's launch intent (main action, launcher category, explicit component) is ignored;
        // any other intent is kept.
        return intent.action == Intent.ACTION_MAIN
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.component != null
    }
}
