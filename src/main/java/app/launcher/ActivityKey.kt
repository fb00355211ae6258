package app.launcher

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle
import dralalio.launcher.core.FullCoreComponent

/** A launcher activity and the user it belongs to: compares an installed activity with a stored app row. */
data class ActivityKey(val componentName: ComponentName, val user: UserHandle?) {

    /**
     * Uses the activity's own component and user.
     */
    constructor(info: LauncherActivityInfo) : this(info.componentName, info.user)

    /**
     * The stored user number becomes a handle through core.analytics2. If that gives null, the key
     * holds a null user.
     */
    constructor(core: FullCoreComponent, item: HiddenItem) : this(
        ComponentName(item.packageName, item.className),
        core.analytics2.getUserHandle(item.user)
    )
}
