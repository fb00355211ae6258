package dralalio.launcher.icon

import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/**
 * The system's LauncherApps as the icon tests need it: Robolectric's keeps the installed activities but can't resolve
 * one from its component (the custom icon choice looks its app up so).
 */
@Implements(LauncherApps::class)
class ResolvingLauncherAppsShadow : ShadowLauncherApps() {

    @Implementation
    protected fun resolveActivity(intent: Intent, user: UserHandle): LauncherActivityInfo? {
        // An intent without a component resolves to nothing.
        val component = intent.component ?: return null
        // Only that package's activities for this user are searched; null when none has this
        // component.
        return getActivityList(component.packageName, user).firstOrNull { it.componentName == component }
    }
}
