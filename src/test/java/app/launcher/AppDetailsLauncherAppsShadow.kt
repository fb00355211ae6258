package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.UserHandle
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/**
 * Test stand-in for the system's LauncherApps.startAppDetailsActivity (Robolectric's throws): as the system does,
 * it starts the settings' app info page of the component's package.
 */
@Implements(LauncherApps::class)
class AppDetailsLauncherAppsShadow : ShadowLauncherApps() {

    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; the source bounds
        // and options are not used.
        RuntimeEnvironment.getApplication().startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", component.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
