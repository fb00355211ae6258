package dralalio.launcher.shortcut

import android.content.Intent
import android.content.pm.LauncherApps
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.util.SdkVersionFlags

/**
 * The apps' shortcut configuration activities (ACTION_CREATE_SHORTCUT), which the "Add shortcut" page lists:
 * of every user from Android O on (LauncherApps), else of the launcher's own user (the package manager).
 */
class ShortcutConfigActivities(private val launcher: AppComponent) {

    /** Every configuration activity as a list item, its icon badged by [iconFactory]. */
    fun iterator(iconFactory: IconBitmapFactory): Iterator<BaseModule> {
        val items = ArrayList<BaseModule>()
        // getShortcutConfigActivityList exists only from API 26, hence the version check.
        if (SdkVersionFlags.isAtLeastOreo) {
            val launcherApps = launcher.context.getSystemService(LauncherApps::class.java)
            // Every profile the launcher can see is queried in turn.
            for (user in launcherApps.profiles) {
                // A null package asks for the activities of all packages.
                for (info in launcherApps.getShortcutConfigActivityList(null, user)) {
                    // items.size before the add is the item's index, counting 0, 1, 2 and so on
                    // across all users.
                    items.add(BaseModule.LauncherActivityShortcut(launcher, info, items.size, iconFactory))
                }
            }
        } else {
            val packageManager = launcher.context.packageManager
            // The package manager sees only the launcher's own user.
            for (info in packageManager.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)) {
                items.add(BaseModule.ActivityInfoShortcut(launcher, info.activityInfo, packageManager, items.size, iconFactory))
            }
        }
        return items.iterator()
    }
}
