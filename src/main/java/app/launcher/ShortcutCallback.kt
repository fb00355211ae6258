package app.launcher

import android.content.ComponentName
import android.content.Context
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.UserHandle
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.util.SdkVersionFlags
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The launcher's access to the system's activities and shortcuts (LauncherApps): lists the launchable
 * activities of every user, reads and starts app shortcuts, and hands the app changes found at start
 * to the listeners of the model.
 */
class ShortcutCallback(private val core: ServiceLocator) {

    /** What happened to a set of apps. */
    enum class ChangeAction {
        ADD,
        REMOVE_DELETE,
        REMOVE_DISABLE,
        REMOVE_HIDE
    }

    /** Told of the apps that were added, removed, disabled or hidden. */
    fun interface ChangeListener {
        fun onAppsChanged(keys: Set<AppKey>, action: ChangeAction)
    }

    private val context: Context
        get() = core.context

    val launcherApps: LauncherApps = core.context.getSystemService(LauncherApps::class.java)

    private val changeListeners = CopyOnWriteArraySet<ChangeListener>()

    /** Set while apps on unmounted storage are missing: their absence is not taken as a removal. */
    @Volatile
    var ignoreAvailable: Boolean = false
        private set

    fun setIgnoreAvailable(ignore: Boolean) {
        ignoreAvailable = ignore
    }

    fun addChangeListener(listener: ChangeListener) {
        changeListeners.add(listener)
    }

    fun removeChangeListener(listener: ChangeListener) {
        changeListeners.remove(listener)
    }

    fun handleChange(keys: Set<AppKey>, action: ChangeAction) {
        changeListeners.forEach { it.onAppsChanged(keys, action) }
    }

    /** The launchable activities of [packageName] (all packages when null) of [user]. */
    fun getActivitiesForUser(packageName: String?, user: UserHandle): List<LauncherActivityInfo> =
        try {
            launcherApps.getActivityList(packageName, user)
        } catch (e: SecurityException) {
            ErrorReporter.recordException(e)
            emptyList()
        }

    /** The launchable activities of [packageName] (all packages when null) of every user. */
    fun getActivitiesForPackage(packageName: String?): List<LauncherActivityInfo> =
        launcherApps.profiles.flatMap { getActivitiesForUser(packageName, it) }

    fun getActivityInfo(key: ComponentKey): LauncherActivityInfo? =
        getActivitiesForUser(key.packageName, key.user ?: android.os.Process.myUserHandle())
            .firstOrNull { it.componentName.className == key.className }

    /** Whether this launcher may read and start the app shortcuts (it must be the default home app). */
    fun hasPermission(): Boolean =
        SdkVersionFlags.isAtLeastNougatMr1 && try {
            launcherApps.hasShortcutHostPermission()
        } catch (e: Exception) {
            false
        }

    private fun queryShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo> =
        try {
            launcherApps.getShortcuts(query, user) ?: emptyList()
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            emptyList()
        }

    /** The dynamic and manifest shortcuts of every app of every user. */
    val dynamicShortcuts: List<ShortcutInfo>
        get() {
            if (!hasPermission()) return emptyList()
            val query = LauncherApps.ShortcutQuery().setQueryFlags(
                LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
            )
            return launcherApps.profiles.flatMap { queryShortcuts(query, it) }
        }

    /** The shortcut [shortcutId] of [packageName] of [user], when it still exists. */
    fun findShortcut(packageName: String, user: UserHandle, shortcutId: String): ShortcutInfo? {
        if (!hasPermission()) return null
        val query = LauncherApps.ShortcutQuery()
            .setPackage(packageName)
            .setShortcutIds(listOf(shortcutId))
            .setQueryFlags(
                LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or
                    LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
            )
        return queryShortcuts(query, user).firstOrNull()
    }

    fun startShortcut(packageName: String, shortcutId: String, bounds: Rect?, options: Bundle?, user: UserHandle): Boolean =
        try {
            launcherApps.startShortcut(packageName, shortcutId, bounds, options, user)
            true
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            false
        }

    fun getShortcutIcon(info: ShortcutInfo, size: Int): Drawable? =
        try {
            launcherApps.getShortcutIconDrawable(info, context.resources.displayMetrics.densityDpi)
                ?.also { it.setBounds(0, 0, size, size) }
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            null
        }

    /** The intent of the configuration activity that creates a shortcut of [info]. */
    fun getConfigActivityIntent(info: LauncherActivityInfo): IntentSender? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            launcherApps.getShortcutConfigActivityIntent(info)
        } else {
            null
        }

    /** Opens the system details page of [component] of [user]. */
    fun startAppDetails(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) {
        launcherApps.startAppDetailsActivity(component, user, bounds, options)
    }

    /** Starts the activity [component] of [user]. */
    fun launchActivity(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) {
        launcherApps.startMainActivity(component, user, bounds, options)
    }

    companion object {
        /** Every launchable activity of every user. */
        fun loadActivities(launcherApps: LauncherApps): List<LauncherActivityInfo> =
            launcherApps.profiles.flatMap { user ->
                try {
                    launcherApps.getActivityList(null, user)
                } catch (e: SecurityException) {
                    ErrorReporter.recordException(e)
                    emptyList()
                }
            }
    }
}
