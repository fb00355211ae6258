/*
 * Identifies one launchable activity by its package, class and user. As a data class, keys with
 * equal triples compare and hash equal. The secondary constructors build it from a package-user
 * pair, a LauncherActivityInfo, a ComponentName, or a HiddenItem. For a HiddenItem, the stored
 * user serial number is turned back into a UserHandle through analytics2.
 */
package app.launcher

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.Process
import android.os.UserHandle
import dralalio.launcher.core.AppComponent

/** An activity of one user: package, class and user. */
data class ComponentKey(
    val packageName: String,
    val className: String,
    val user: UserHandle?
) {
    constructor(container: PackageUser, className: String) : this(container.packageName, className, container.user)

    constructor(info: LauncherActivityInfo) : this(info.componentName.packageName, info.componentName.className, info.user)

    constructor(componentName: ComponentName, user: UserHandle?) : this(componentName.packageName, componentName.className, user)

    constructor(launcher: dralalio.launcher.core.FullCoreComponent, item: HiddenItem) :
        this(item.packageName, item.className, launcher.analytics2.getUserForSerialNumber(item.user))

    constructor(launcher: AppComponent, item: HiddenItem) :
        this(item.packageName, item.className, launcher.analytics2.getUserForSerialNumber(item.user))

    val componentName: ComponentName get() = ComponentName(packageName, className)

    /** The package and user of the component (the widget manager lists the widgets of that package). */
    val settings: PackageUser get() = PackageUser(packageName, user)

    /**
     * A null user falls back to the process's own user, and the id is that handle's hashCode.
     */
    val userId: Int get() = (user ?: Process.myUserHandle()).hashCode()

    val packageUser: PackageUser get() = PackageUser(packageName, user)
}
