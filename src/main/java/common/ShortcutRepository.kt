package common

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import dralalio.launcher.core.AppComponent

/** The apps a new home screen ranks first: the default apps of the everyday tasks. */
object ShortcutRepository {

    /**
     * A getter, so each call builds fresh intents that no caller can alter for the next.
     */
    private val everydayIntents: List<Intent>
        get() = listOf(
            Intent(Intent.ACTION_DIAL),
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR),
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")),
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY)
        )

    /** The launcher activities of the default apps, in the order of the tasks; apps without a default are left out. */
    fun loadComponents(app: AppComponent): List<ComponentName> {
        val packageManager = app.context.packageManager
        // Only apps of the current user's profile are looked up.
        val user = Process.myUserHandle()
        // Order follows the tasks. distinct keeps only the first place of an app that is the
        // default for two tasks.
        return everydayIntents.mapNotNull { intent ->
            val packageName = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
                ?.takeIf { it != "android" } // the chooser: no default set
                ?: return@mapNotNull null
            // A SecurityException for the package or user skips that task instead of failing the
            // whole list.
            try {
                app.launcherApps.getActivityList(packageName, user).firstOrNull()?.componentName
            } catch (e: SecurityException) {
                null
            }
        }.distinct()
    }
}
