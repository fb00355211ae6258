package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri

/** The intent that gets [packageName] (see [AppFlagUtils.getLaunchIntent]). */
fun packageIntent(context: Context, packageName: String): Intent = AppFlagUtils.getLaunchIntent(context, packageName)

/**
 * Checks on installed packages: system app, installed or not, and the intent that gets a package.
 */
object AppFlagUtils {

    /** Whether the app is part of the system image (also when updated since). */
    fun isSystemApp(info: ApplicationInfo?): Boolean {
        if (info == null) return false
        // Either flag counts. A null info is not a system app.
        return info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }

    /** Whether [packageName] is installed. */
    fun isPackageInstalled(packageManager: PackageManager, packageName: String): Boolean {
        return try {
            // Flags 0: only whether the package exists matters, and NameNotFoundException means it
            // doesn't.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The intent that gets [packageName]: its launch intent when installed, otherwise its store page
     * (to install it again).
     */
    fun getLaunchIntent(context: Context, packageName: String): Intent {
        // An installed package without a launcher activity gets null here, and so also falls
        // through to the store page.
        val launch = if (isPackageInstalled(context.packageManager, packageName)) {
            context.packageManager.getLaunchIntentForPackage(packageName)
        } else {
            null
        }
        // A market: URI, which a store app on the device handles. The package name is inserted as
        // given.
        return launch ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    }
}
