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
import common.ShortcutChange
import common.SystemShortcuts
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.icon.IconSource
import dralalio.launcher.shortcut.LauncherShortcuts
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.shortcut.ShortcutInfoItem
import dralalio.launcher.util.Diff
import dralalio.launcher.util.SdkVersionFlags
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Job

/**
 * The launcher's access to the system's activities and shortcuts (LauncherApps): lists the launchable
 * activities of every user, reads and starts app shortcuts, and hands the app changes found at start
 * to the listeners of the model.
 */
class ShortcutCallback(private val core: ServiceLocator) : SystemShortcuts {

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

    /**
     * Copy-on-write, so a listener may add or remove listeners while being told. Each pass
     * iterates a snapshot, in registration order.
     */
    private val changeListeners = CopyOnWriteArraySet<ChangeListener>()

    /** Set while apps on unmounted storage are missing: their absence is not taken as a removal. */
    @Volatile
    var ignoreAvailable: Boolean = false
        private set

    /**
     * The only way to change ignoreAvailable from outside, since the property setter is private.
     */
    fun setIgnoreAvailable(ignore: Boolean) {
        ignoreAvailable = ignore
    }

    /** The header of the list of all apps (AllAppsScreen); no title is stored for it, so the header is blank. */
    fun getAppOrder(): CharSequence? = null

    fun addChangeListener(listener: ChangeListener) {
        changeListeners.add(listener)
    }

    fun removeChangeListener(listener: ChangeListener) {
        changeListeners.remove(listener)
    }

    /**
     * Listeners are told on the calling thread, in registration order.
     */
    fun handleChange(keys: Set<AppKey>, action: ChangeAction) {
        changeListeners.forEach { it.onAppsChanged(keys, action) }
    }

    /**
     * The packages of [packages] changed (AppInstallWatcher): added or updated ones are stored and put in the
     * model, deleted ones are taken out of the tables and the model; then the change listeners are told. The task
     * that stores the change, if any.
     */
    fun handleChange(packages: dralalio.launcher.util.UniqueArrayList<ItemKey>, action: ChangeAction): Job? {
        // Only ADD and the two removals start a store task. REMOVE_HIDE only reaches the
        // listeners.
        val task = when (action) {
            ChangeAction.ADD -> AddShortcutsTask(core, this, packages).job
            // A disabled package is taken out of the tables just like a deleted one.
            ChangeAction.REMOVE_DELETE, ChangeAction.REMOVE_DISABLE -> RemoveDeleteTask(core, packages.map { PackageChange(it.packageName, it.userId) }).job
            else -> null
        }
        // Listeners get an empty key set and are told without waiting for the task's Job.
        changeListeners.forEach { it.onAppsChanged(emptySet(), action) }
        return task
    }

    /** The launchable activities of [packageName] (all packages when null) of [user]. */
    fun getActivitiesForUser(packageName: String?, user: UserHandle): List<LauncherActivityInfo> =
        try {
            // A SecurityException is recorded and yields an empty list. One unreadable profile
            // then doesn't fail the flatMap over all profiles.
            launcherApps.getActivityList(packageName, user)
        } catch (e: SecurityException) {
            ErrorReporter.recordException(e)
            emptyList()
        }

    /** The launchable activities of [packageName] (all packages when null) of every user. */
    fun getActivitiesForPackage(packageName: String?): List<LauncherActivityInfo> =
        launcherApps.profiles.flatMap { getActivitiesForUser(packageName, it) }

    /**
     * A null user means this process's own user. The match is by class name within the package
     * already filtered.
     */
    fun getActivityInfo(key: ComponentKey): LauncherActivityInfo? =
        getActivitiesForUser(key.packageName, key.user ?: android.os.Process.myUserHandle())
            .firstOrNull { it.componentName.className == key.className }

    /** Every launchable activity of every user. */
    fun activities(): List<LauncherActivityInfo> = loadActivities(launcherApps)

    /** Whether the app shortcuts can be read (see [hasPermission]). */
    val isEnabled: Boolean
        get() = hasPermission()

    /** Whether this launcher may read and start the app shortcuts (it must be the default home app). */
    override fun hasPermission(): Boolean =
        SdkVersionFlags.isAtLeastNougatMr1 && try {
            // Reached only on releases the version flag allows. Any failure here counts as no
            // permission.
            launcherApps.hasShortcutHostPermission()
        } catch (e: Exception) {
            false
        }

    private fun queryShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo> =
        try {
            // A null answer counts as no shortcuts. A failure is recorded and gives none too.
            launcherApps.getShortcuts(query, user) ?: emptyList()
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            emptyList()
        }

    /** The dynamic and manifest shortcuts of every app of every user. */
    val dynamicShortcuts: List<ShortcutInfo>
        get() {
            // Checked before the query is built, so no query runs without permission.
            if (!hasPermission()) return emptyList()
            val query = LauncherApps.ShortcutQuery().setQueryFlags(
                LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
            )
            return launcherApps.profiles.flatMap { queryShortcuts(query, it) }
        }

    private val batchListeners = CopyOnWriteArraySet<SystemShortcuts.BatchListener>()
    private var callbackRegistered = false

    /** Hands the system's shortcut changes to the batch listeners. */
    private val launcherAppsCallback = object : LauncherApps.Callback() {
        // Added, removed and changed all become the same change entry. Listeners must read the
        // package again to learn what happened.
        override fun onPackageRemoved(packageName: String, user: UserHandle) = notifyChanged(packageName, user)
        override fun onPackageAdded(packageName: String, user: UserHandle) = notifyChanged(packageName, user)
        override fun onPackageChanged(packageName: String, user: UserHandle) = notifyChanged(packageName, user)
        override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) =
            packageNames.forEach { notifyChanged(it, user) }
        // Each package of a batch is reported on its own.
        override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) =
            packageNames.forEach { notifyChanged(it, user) }
        override fun onShortcutsChanged(packageName: String, shortcuts: MutableList<ShortcutInfo>, user: UserHandle) =
            notifyChanged(packageName, user)
    }

    private fun notifyChanged(packageName: String, user: UserHandle) {
        // The user is sent as its serial number, one change per call.
        val changes: Diff<ShortcutChange> = listOf(ShortcutChange(packageName, core.analytics2.getSerialNumber(user)))
        batchListeners.forEach { it.onShortcutsChanged(changes) }
    }

    override fun addListener(listener: SystemShortcuts.BatchListener) {
        batchListeners.add(listener)
        // The system callback is registered once, for the first listener. Later listeners share
        // it.
        if (!callbackRegistered) {
            callbackRegistered = true
            launcherApps.registerCallback(launcherAppsCallback)
        }
    }

    /**
     * Each call wraps anew; no wrapper is kept.
     */
    private fun wrap(info: ShortcutInfo): ShortcutInfo3 = ShortcutInfoItem(core, this, info)

    private fun query(packageName: String?, ids: List<String>?, flags: Int, user: UserHandle): List<ShortcutInfo> {
        // Without permission every query gives an empty list.
        if (!hasPermission()) return emptyList()
        val query = LauncherApps.ShortcutQuery().setQueryFlags(flags)
        // A null package or null ids leaves that filter off, so it matches all.
        if (packageName != null) query.setPackage(packageName)
        if (ids != null) query.setShortcutIds(ids)
        return queryShortcuts(query, user)
    }

    /** The pinned shortcuts of one package (every package for null) as items of the launcher's lists. */
    override fun getShortcuts(packageUser: PackageUser?, icons: IconSource): List<ItemInfo> {
        // A given user narrows the query to that profile. Otherwise every profile is queried, also
        // when packageUser is null.
        val users = packageUser?.user?.let { listOf(it) } ?: launcherApps.profiles
        val mapper = LauncherShortcuts(core)
        return users.flatMap { user ->
            query(packageUser?.packageName, null, LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, user)
        }.map { dralalio.launcher.shortcut.ShortcutInfo(core, mapper.fromAppInfo(wrap(it), false)) }
    }

    override fun getShortcutsForPackage(packageName: String, user: UserHandle): List<ShortcutInfo3> =
        query(packageName, null, ALL_SHORTCUTS, user).map(::wrap)

    override fun getShortcutsForUser(user: UserHandle): List<ShortcutInfo3> =
        query(null, null, ALL_SHORTCUTS, user).map(::wrap)

    override fun getAllPinnedShortcuts(): List<ShortcutInfo3> =
        launcherApps.profiles.flatMap { query(null, null, LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, it) }.map(::wrap)

    /** The shortcut [shortcutId] of [packageName] of [user], when it still exists. */
    override fun findShortcut(packageName: String, user: UserHandle?, shortcutId: String): ShortcutInfo3? =
        query(packageName, listOf(shortcutId), ALL_SHORTCUTS, user ?: android.os.Process.myUserHandle())
            .firstOrNull()?.let(::wrap)

    override fun findPinnedShortcut(packageName: String, user: UserHandle?, shortcutId: String): ShortcutInfo3? =
        query(packageName, listOf(shortcutId), LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, user ?: android.os.Process.myUserHandle())
            .firstOrNull()?.let(::wrap)

    /** Pins or unpins the shortcut [shortcutId] of [packageUser] (the others pinned stay so). */
    override fun pinShortcut(packageUser: PackageUser, shortcutId: String, pinned: Boolean) {
        val user = packageUser.user ?: android.os.Process.myUserHandle()
        // pinShortcuts replaces the whole pinned set of the package. The current pins are read
        // first, so only one id is added or removed.
        val ids = query(packageUser.packageName, null, LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, user)
            .map { it.id }.toMutableSet()
        // Pinning an id already pinned, or unpinning one that is not, leaves the set as it was.
        if (pinned) ids.add(shortcutId) else ids.remove(shortcutId)
        try {
            // A failure is only recorded; the caller gets no result either way.
            launcherApps.pinShortcuts(packageUser.packageName, ids.toList(), user)
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }
    }

    override fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, options: Bundle?, user: UserHandle): Boolean =
        try {
            // True only when the system call returns. Any exception gives false.
            launcherApps.startShortcut(packageName, shortcutId, sourceBounds, options, user)
            true
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            false
        }

    /** The icon of [info] at [density] (dpi). */
    override fun getShortcutIcon(info: ShortcutInfo, density: Int): Drawable? =
        try {
            launcherApps.getShortcutIconDrawable(info, density)
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            null
        }

    /** The intent of the configuration activity that creates a shortcut of [info]. */
    override fun getConfigActivityIntent(info: LauncherActivityInfo): IntentSender? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The config activity intent exists only from Android 8.0 (O) on; earlier releases get
            // null.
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
        /**
         * Dynamic, manifest and pinned shortcuts together.
         */
        private const val ALL_SHORTCUTS = LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or
            LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED

        /** Every launchable activity of every user. */
        fun loadActivities(launcherApps: LauncherApps): List<LauncherActivityInfo> =
            launcherApps.profiles.flatMap { user ->
                try {
                    // A SecurityException for one profile is recorded and leaves only that
                    // profile's activities out.
                    launcherApps.getActivityList(null, user)
                } catch (e: SecurityException) {
                    ErrorReporter.recordException(e)
                    emptyList()
                }
            }
    }
}
