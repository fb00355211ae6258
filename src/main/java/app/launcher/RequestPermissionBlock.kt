/*
 * Suspends a coroutine until a runtime permission request resolves into a PermissionState. For the
 * activity reference the registry hands out, it registers a one-shot listener and then asks the
 * manager to request the permission with a fixed request code. It resumes when a result with that
 * code arrives.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.SdkVersionFlags
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

// Request code that ties a permission result back to this request
private const val REQUEST_PERMISSIONS = 5406

internal class RequestPermissionBlock(
    private val manager: PermissionManager,
    private val permission: String
) : suspend (CoroutineScope) -> PermissionState {

    override suspend fun invoke(scope: CoroutineScope): PermissionState =
        suspendCancellableCoroutine { cont ->
            manager.registry.notifyActivities { activity: WeakReference<BaseActivity> ->
                val listener = object : ActivityEventHub.ActivityListener {
                    override fun onPermissionResult(
                        activity: Activity, requestCode: Int, permission: String, granted: Boolean
                    ): Boolean {
                        // For other request codes the listener returns false and stays registered.
                        if (requestCode == REQUEST_PERMISSIONS) {
                            // The listener unregisters before resuming so it cannot react to a
                            // later result.
                            manager.registry.removeListener(this)
                            cont.resume(
                                when {
                                    granted -> PermissionState.GRANTED
                                    // No rationale to show means the user asked not to be asked again
                                    SdkVersionFlags.isAtLeastMarshmallow ->
                                        when (activity.shouldShowRequestPermissionRationale(permission)) {
                                            true -> PermissionState.DENIED_ONCE
                                            false -> PermissionState.DENIED_FOREVER
                                        }
                                    else -> PermissionState.DENIED_FOREVER
                                }
                            )
                            // Returning true reports that this listener handled the result.
                            return true
                        }
                        return false
                    }
                    override fun onActivityResult(
                        activity: Activity, requestCode: Int, resultCode: Int, data: Intent?
                    ) = false
                }
                manager.registry.addListener(listener)
                // Cancelling the waiting coroutine also removes the listener.
                cont.invokeOnCancellation { manager.registry.removeListener(listener) }
                // The listener is added before the request so an immediate result is not missed.
                // If the activity is gone, no request is made and the coroutine waits until it is
                // cancelled.
                activity.get()?.let { manager.requestPermissionFrom(it, permission, REQUEST_PERMISSIONS) }
            }
        }
}
