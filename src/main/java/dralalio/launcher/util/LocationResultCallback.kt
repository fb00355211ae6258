package dralalio.launcher.util

import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Hands the first location result of a location request to the waiting [currentLocation] call.
 */
internal class LocationResultCallback(
    private val continuation: CancellableContinuation<Location?>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult?) {
        // Only the first result resumes the call; later ones, or any after cancellation, are
        // dropped, as resuming twice throws.
        if (continuation.isActive) {
            continuation.resume(result?.lastLocation)
        }
    }
}
