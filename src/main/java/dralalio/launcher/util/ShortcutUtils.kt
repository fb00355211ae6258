package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager

/** Helpers of the shortcut flows. */
object ShortcutUtils {

    /** The pin request an Oreo+ shortcut configuration activity returned, if any. */
    fun getPinItemRequest(data: Intent): LauncherApps.PinItemRequest? =
        data.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST)

    /** Whether the launcher is the default home app (only that one may read and start shortcuts). */
    fun isDefaultLauncher(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
        return resolved?.activityInfo?.packageName == context.packageName
    }

    /**
     * Whether a legacy install-shortcut request is left alone: it has no intent, or its intent only starts an app
     * the app list shows already.
     */
    fun shouldIgnore(intent: Intent?): Boolean {
        if (intent == null) return true
        return intent.action == Intent.ACTION_MAIN
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.component != null
    }
}
