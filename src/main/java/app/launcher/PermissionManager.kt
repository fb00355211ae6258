package app.launcher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.coroutineScope

/** Asks for runtime permissions through the shown activity and tells whether they are granted. */
class PermissionManager(private val context: Context, private val hub: ActivityEventHub) {

    /** The activity listeners the permission answers arrive through. */
    val registry: ActivityEventHub
        get() = hub

    /**
     * Checks fine location when no permission is named.
     */
    fun isGranted(permission: String = Manifest.permission.ACCESS_FINE_LOCATION): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasPermission(permission: String): Boolean = isGranted(permission)

    /** Whether the device can make phone calls. */
    fun hasTelephony(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    fun hasCalendarPermission(): Boolean = isGranted(Manifest.permission.READ_CALENDAR)

    /** Asks for [permission] unless it is granted; suspends until the user answered. */
    suspend fun requestPermission(permission: String): PermissionState {
        if (isGranted(permission)) {
            return PermissionState.GRANTED
        }
        // Suspends in a child scope until the request block returns the user's answer. A
        // permission already granted returns above without asking.
        return coroutineScope { RequestPermissionBlock(this@PermissionManager, permission).invoke(this) }
    }

    suspend fun request(permission: String): PermissionState = requestPermission(permission)

    fun requestPermissionFrom(activity: Activity, permission: String, requestCode: Int) {
        // The answer arrives in the activity's onRequestPermissionsResult, with this requestCode.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    /** Opens the app's system settings page, where a permission denied for good can still be granted. */
    fun openAppSettingsFrom() {
        // Only references still holding an activity open the settings; cleared ones are skipped.
        hub.notifyActivities { reference ->
            reference.get()?.let { activity ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", activity.packageName, null))
                // Some devices have no screen for this intent, so the start can throw. The failure
                // is only reported.
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                }
            }
        }
    }

    /** Explains why [permission] is needed ([onGranted] is the message) and asks for it again. */
    fun registerPermissionRequest(component: CoreComponent, permission: String, onGranted: Int) {
        // onGranted is used as the dialog's message resource.
        component.dialogManager.show(p = PermissionRationaleLambda(this, permission, onGranted))
    }
}
