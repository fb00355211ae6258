package common

import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.UserHandle
import app.launcher.ItemInfo
import app.launcher.PackageUser
import dralalio.launcher.icon.IconSource
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.util.Diff

/**
 * The system's shortcuts (LauncherApps): what ShortcutManager, the shortcut update tasks and LauncherShortcuts
 * ask of them. app.launcher.ShortcutCallback, the graph's `preferenceStore2`, implements it.
 */
interface SystemShortcuts {

    /** Told when the shortcuts of some packages changed, or when the launcher got or lost shortcut access. */
    interface BatchListener {

        /**
         * The changes list the packages and users (ItemKey) whose shortcuts changed.
         */
        fun onShortcutsChanged(changes: Diff<ShortcutChange>)

        fun onShortcutAccessChanged(time: Long)
    }

    /**
     * There is no matching remove: a listener stays registered for the implementation's lifetime.
     */
    fun addListener(listener: BatchListener)

    /** Whether the launcher may read shortcuts (it is the default home app). */
    fun hasPermission(): Boolean

    /** The pinned shortcuts of one package (or of all, for null) as items, their icons from [icons]. */
    fun getShortcuts(packageUser: PackageUser?, icons: IconSource): List<ItemInfo>

    /**
     * These return the system's shortcut records (ShortcutInfo3), not items of the launcher's
     * lists as getShortcuts does.
     */
    fun getShortcutsForPackage(packageName: String, user: UserHandle): List<ShortcutInfo3>

    fun getShortcutsForUser(user: UserHandle): List<ShortcutInfo3>

    fun getAllPinnedShortcuts(): List<ShortcutInfo3>

    /**
     * user may be null here and in findPinnedShortcut, unlike in the other lookups.
     */
    fun findShortcut(packageName: String, user: UserHandle?, shortcutId: String): ShortcutInfo3?

    fun findPinnedShortcut(packageName: String, user: UserHandle?, shortcutId: String): ShortcutInfo3?

    fun pinShortcut(packageUser: PackageUser, shortcutId: String, pinned: Boolean)

    fun startShortcut(
        packageName: String,
        shortcutId: String,
        sourceBounds: Rect?,
        options: Bundle?,
        user: UserHandle
    ): Boolean

    /** The intent sender that starts a shortcut configuration activity of another profile. */
    fun getConfigActivityIntent(info: LauncherActivityInfo): IntentSender?

    fun getShortcutIcon(info: ShortcutInfo, density: Int): Drawable?
}

/** The packages (and users) whose shortcuts changed. */
typealias ShortcutChange = app.launcher.ItemKey
