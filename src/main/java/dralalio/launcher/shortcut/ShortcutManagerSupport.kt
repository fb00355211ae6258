package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.UserHandle
import android.util.DisplayMetrics
import app.launcher.ActivityEventHub
import app.launcher.AppItem
import app.launcher.AppShortcut
import app.launcher.ComponentKey
import app.launcher.EntryKey
import app.launcher.ItemChangeTracker
import app.launcher.ItemInfo
import app.launcher.PackageUser
import app.launcher.ShortcutCallback
import app.launcher.UserManager2
import common.SystemShortcuts
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.Launcher
import dralalio.launcher.savesystem.Database
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.sesame.IconResolver
import dralalio.launcher.sesame.SesameActionConfigInfo
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.sesame.SesameShortcutInfo
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

// The graph, its users and its database under the names the shortcut classes use.

internal fun Launcher.getPreferences(): SharedPreferences = preferences

internal fun Launcher.getContext(): Context = context

internal fun Launcher.getDatabase(): Database = database

internal fun Launcher.getUsers(): UserManager2 = analytics2

internal fun Launcher.getUi(): ActivityEventHub = appConfig

/**
 * Read from the resources on every access, so a configuration change shows up on the next read.
 */
internal val CoreComponent.displayMetrics: DisplayMetrics
    get() = context.resources.displayMetrics

internal val Launcher.userManager: UserManager2
    get() = analytics2

internal val UserManager2.userHandles: List<UserHandle>
    get() = getUsers()

/** The launcher's own user. */
internal fun UserManager2.currentUser(): UserHandle = user

/** A user serial number of UserManager is never negative (-1 stands for an unknown user). */
internal fun LauncherUtil.requireValidSerial(serial: Long) {
    // A negative serial throws IllegalArgumentException here instead of matching no user's rows.
    require(serial >= 0) { "invalid user serial number: $serial" }
}

/** Whether the extra [name] of [intent] is absent or of [type] (a malformed install request fails this). */
internal fun LauncherUtil.hasParcelableExtraOfType(intent: Intent, name: String, type: Class<*>): Boolean {
    // Reading an extra unparcels the bundle, which can throw on a malformed or unknown class; that
    // read failure counts as the wrong type instead of reaching the caller.
    val extra = try {
        intent.extras?.get(name)
    } catch (e: RuntimeException) {
        return false
    }
    // Only a present extra of another class fails; an absent extra passes.
    return extra == null || type.isInstance(extra)
}

/** The serial number of the launcher's own user. */
internal fun UserManager2.getMainSerial(): Long = now()

internal fun UserManager2.getMainUser(): UserHandle = Process.myUserHandle()

/**
 * A null user counts as the launcher's own user.
 */
internal fun UserManager2.isMainUser(user: UserHandle?): Boolean = user == null || user == Process.myUserHandle()

// The Shortcut table: type 0 rows are the system's app shortcuts, the others were made in the launcher
// (install intents, Sesame, folders). Sesame brings the main user's app shortcuts itself.

/** The stored shortcuts of one activity (pinned first, then by rank). */
internal fun ShortcutDao.getForApp(packageName: String, activityName: String?, userSerial: Long): List<ShortcutEntity> =
    queryShortcuts(packageName, activityName, userSerial)

/** The stored shortcuts of one activity that are not system app shortcuts (Sesame brings those). */
internal fun ShortcutDao.getOthersForApp(packageName: String, activityName: String?, userSerial: Long): List<ShortcutEntity> =
    queryShortcuts(packageName, activityName, userSerial).filter { it.type != 0 }

/**
 * Null when no stored row matches the package, shortcut id and user serial.
 */
internal fun ShortcutDao.find(packageName: String, shortcutId: String, userSerial: Long): ShortcutEntity? =
    getShortcut(packageName, shortcutId, userSerial)

/** Stores a new row (the DAO's insert-or-replace; its updateShortcut updates a stored row). */
internal fun ShortcutDao.insert(entity: ShortcutEntity) = insertOrReplaceShortcut(entity)

/**
 * The key's fields are passed in the order findShortcutId takes them: package, shortcut id, user
 * serial.
 */
internal fun ShortcutDao.getId(key: ShortcutKey): Int? = findShortcutId(key.packageName, key.shortcutId, key.userSerial)


/** What identifies a stored shortcut: package, shortcut id and user serial. */
internal data class ShortcutKey(val packageName: String, val shortcutId: String, val userSerial: Long)

/** The entity keeps the package in `shortLabel`, the shortcut id in `packageName`, the user in `lastModified`. */
internal fun ShortcutEntity.getKey(): ShortcutKey = ShortcutKey(shortLabel, packageName, lastModified)

/** Sets the row id the database gave the entity. */
internal fun ShortcutEntity.setId(id: Int) {
    // Both fields carry the new row id, so code that reads either one finds this row.
    this.id = id
    this.userId = id
}

// Items.

internal fun ItemInfo.getKey(): EntryKey = key

internal fun ItemInfo.getOwner(): PackageUser = container

internal fun PackageUser.getPackageName(): String = packageName

internal fun PackageUser.getUser(): UserHandle? = user

/** A shortcut is pinned when its 0x2 flag is set (LauncherShortcuts.setSecondaryFlag). */
internal fun ShortcutInfo.isPinned(): Boolean = hasFlagTwo()

internal fun ShortcutInfo.getType(): Int = actionType

internal fun ShortcutInfo.getFlags(): Int = flags

internal fun ShortcutInfo.getShortcutId(): String = shortcutId

internal fun ShortcutInfo.packageUser(): PackageUser = container

/** The activity an app row shows (its package, class and user). */
internal fun AppItem.getApp(): ComponentKey = ComponentKey(info.packageName, info.className, null)

/** The activity an app item of the lists opens (its package, class and user). */
internal fun AppShortcut.getApp(): ComponentKey = appInfo

/** The user of the activity (null stands for the launcher's own user). */
internal fun ComponentKey.getUser(): UserHandle = user ?: Process.myUserHandle()

internal fun ComponentKey.getPackageName(): String = packageName

internal fun ComponentKey.getActivityName(): String = className

internal fun ComponentKey.getComponentKey(): ComponentKey = this

/** The stored row of a shortcut item: its id, shortcut id and package. */
internal data class ShortcutIdentifier(val userId: Int, val shortcutId: String, val packageName: String)

/**
 * The item id goes into the userId field; markUpdated turns it back into the item's entry key with
 * type 2, the type of shortcut entries.
 */
internal fun ShortcutInfo.toIdentifier(): ShortcutIdentifier = ShortcutIdentifier(itemId, shortcutId, container.packageName)

/** The shortcut item was taken off: the lists update it (it is shown no more). */
internal fun ItemChangeTracker.markUpdated(identifier: ShortcutIdentifier) = queueUpdate(EntryKey(identifier.userId, 2))

internal fun BaseModule.getTarget(): ComponentKey = getComponentInfo()

/**
 * Only package and class are kept; the key's user is dropped.
 */
internal fun ComponentKey.getComponentName(): ComponentName = ComponentName(packageName, className)

// Sesame.

/** Tints a drawable of the launcher's resources (which always exists) for the package [tint]. */
internal fun IconResolver.tintDrawable(component: CoreComponent, drawable: Drawable?, tint: String?) =
    tintDrawable(component, requireNotNull(drawable) { "drawable resource missing" }, tint)

internal fun SesameIntegration.isEnabled(): Boolean = isIntegrationRunning

/** Sesame's permission screen answered: the integration is started or stopped by what it allows now. */
internal fun SesameIntegration.handleResult(data: Intent) = refreshIntegration()

/** The Sesame shortcuts the launcher shows. */
internal fun SesameIntegration.getAllShortcuts(): List<ItemInfo> = getRecentAppItems()

/**
 * Sesame gets only package and class, so activities of different users get the same shortcuts.
 */
internal fun SesameIntegration.getShortcutsFor(key: ComponentKey): List<ItemInfo> =
    getRecentComponentItems(key.getComponentName())

/** The system shortcut Sesame made for [shortcut], if the launcher can see it. */
internal fun SesameIntegration.findPinned(shortcuts: SystemShortcuts, shortcut: SesameShortcut): ShortcutInfo3? =
    (shortcuts as? ShortcutCallback)?.let { createShortcutItem(it, shortcut) }

/** Sesame's intent for the app, else an intent that starts the app's launcher activity. */
internal fun SesameIntegration.getLaunchIntent(app: PackageUser): Intent =
    getAppConfigIntent(app) ?: Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/** The entity of a Sesame shortcut pinned for the activity [item]. */
internal fun LauncherShortcuts.createEntity(shortcut: SesameShortcut, item: ComponentKey?, action: ShortcutAction) =
    fromSesameShortcut(shortcut, item, action)

internal fun SesameShortcutInfo.getShortcut(): SesameShortcut = shortcut

internal fun SesameShortcutInfo.getActions(): List<ShortcutAction> = shortcut.actions

internal fun SesameActionConfigInfo.getShortcut(): SesameShortcut = shortcut

internal fun SesameActionConfigInfo.getAction(): ShortcutAction = action
