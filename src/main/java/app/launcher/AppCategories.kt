/*
 * Tags packages with Long bit flags for app roles. A map gives each package the OR of the flags of
 * every intent it answers. Each intent is checked by asking the PackageManager which activities
 * resolve it, or which services for input methods. getAppFlags then ORs that mask with one flag
 * from the app's own data: its declared category on Oreo and later, or the legacy game flag before
 * that.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.inputmethod.InputMethod
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags

class AppCategories(context: Context, private val packageManager: PackageManager) {
    /**
     * Holds the map built by buildCategories with the constructor's context; every read goes
     * through categoryFlags.
     */
    private val categoryCache = LauncherUtil.unsafeLazy { buildCategories(context) }

    private val categoryFlags: Map<String, Long>
        get() = categoryCache.value

    private fun createCategoryIntent(category: String): Intent {
        return Intent(Intent.ACTION_MAIN).addCategory(category)
    }

    // ORs the flag into the bit mask of every given package.
    private fun MutableMap<String, Long>.addFlags(flag: Long, packages: List<String>) {
        for (pkg in packages) {
            // A package that answers several intents keeps every bit. With 64 already set, adding
            // 65536 stores 65600, and a package listed twice just ORs the same bit again.
            this[pkg] = (this[pkg] ?: 0L) or flag
        }
    }

    private fun resolvePackages(intents: List<Intent>): List<String> {
        val packages = mutableListOf<String>()
        for (intent in intents) {
            packages.addAll(queryActivityPackages(intent))
        }
        return packages
    }

    private fun buildCategories(context: Context): Map<String, Long> {
        val entries = mutableMapOf<String, Long>()
        // Each call maps one intent to one bit. A package gets the bit if any of its activities
        // resolves the intent as a default.
        entries.addFlags(64L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_BROWSER)))
        entries.addFlags(512L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_GALLERY)))
        entries.addFlags(256L, queryActivityPackages(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        entries.addFlags(4096L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_MESSAGING)))
        entries.addFlags(32768L, queryActivityPackages(Intent(AlarmClock.ACTION_SHOW_ALARMS)))
        entries.addFlags(8192L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_EMAIL)))
        entries.addFlags(65536L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_HOME)))
        entries.addFlags(1024L, queryActivityPackages(Intent(Intent.ACTION_DIAL)))
        entries.addFlags(16384L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_CALENDAR)))
        entries.addFlags(16L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_MUSIC)))
        entries.addFlags(524288L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_MAPS)))
        entries.addFlags(2097152L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_MARKET)))
        entries.addFlags(2048L, queryActivityPackages(createCategoryIntent(Intent.CATEGORY_APP_CONTACTS)))
        entries.addFlags(1048576L, queryActivityPackages(Intent("com.google.android.gms.actions.CREATE_NOTE")))
        entries.addFlags(4194304L, queryActivityPackages(Intent(Settings.ACTION_SETTINGS)))
        entries.addFlags(262144L, queryActivityPackages(Intent(Intent.ACTION_SET_WALLPAPER)))
        // The actions for this flag come from a string array resource, one intent per entry, and
        // their packages are merged before flagging.
        val launcherIntents = context.resources.getStringArray(R.array.icon_pack_launchers).map { Intent(it) }
        entries.addFlags(131072L, resolvePackages(launcherIntents))
        // Input methods are services, not activities, so this bit is found through
        // queryIntentServices.
        entries.addFlags(8388608L, queryServicePackages(Intent(Intent(InputMethod.SERVICE_INTERFACE))))
        return entries
    }

    private fun queryActivityPackages(intent: Intent): List<String> {
        // Entries with a null activityInfo or package name are dropped, not treated as an error.
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { it?.activityInfo?.packageName }
    }

    fun queryServicePackages(intent: Intent): List<String> = packageManager.queryIntentServices(intent, 0)
        .mapNotNull { it?.serviceInfo?.packageName }

    fun getAppFlags(info: ApplicationInfo): Long {
        // Some bits repeat ones that buildCategories sets. CATEGORY_AUDIO gives 16, as the music
        // intent does, and CATEGORY_MAPS gives 524288, as the maps intent does, so the OR below
        // just merges them.
        val baseFlags = if (SdkVersionFlags.isAtLeastOreo) {
            when (info.category) {
                ApplicationInfo.CATEGORY_VIDEO -> 32L
                ApplicationInfo.CATEGORY_AUDIO -> 16L
                ApplicationInfo.CATEGORY_GAME -> 1L
                ApplicationInfo.CATEGORY_MAPS -> 524288L
                ApplicationInfo.CATEGORY_NEWS -> 8L
                ApplicationInfo.CATEGORY_PRODUCTIVITY -> 2L
                ApplicationInfo.CATEGORY_SOCIAL -> 4L
                ApplicationInfo.CATEGORY_IMAGE -> 128L
                else -> 0L
            }
        } else if (info.flags and ApplicationInfo.FLAG_IS_GAME == ApplicationInfo.FLAG_IS_GAME) {
            // Without app categories, fall back to the legacy game flag.
            1L
        } else {
            0L
        }

        // A game that also answers the browser intent gets 1 or 64 = 65, and a package missing
        // from the map adds 0.
        return run { baseFlags or (categoryFlags[info.packageName] ?: 0L) }
    }
}
