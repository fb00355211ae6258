package dralalio.launcher.core

import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import app.launcher.ComponentKey
import app.launcher.ErrorReporter

/** Starts apps of any user through LauncherApps (the home screen's own start path for other profiles). */
class AppLauncher(private val launcherApps: LauncherApps) {

    /** Starts the main activity [key] from [bounds]. */
    fun openApp(key: ComponentKey, bounds: Rect?, options: Bundle?) {
        // A key without a user starts the activity in the launcher's own user, through
        // Process.myUserHandle().
        launcherApps.startMainActivity(key.componentName, key.user ?: Process.myUserHandle(), bounds, options)
    }

    /** The details dialog's info button from [bounds]: the system's app info page of [key]. */
    fun updateBounds(key: ComponentKey, bounds: Rect, options: Bundle?) {
        try {
            // Opening the details page can throw. The error is only reported, so the click does
            // nothing instead of taking down the home screen.
            launcherApps.startAppDetailsActivity(key.componentName, key.user ?: Process.myUserHandle(), bounds, options)
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }
    }
}
