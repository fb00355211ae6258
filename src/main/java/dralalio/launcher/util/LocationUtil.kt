package dralalio.launcher.util

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Helpers to get the device location through Play services for the weather. */
object LocationUtil {

    /** How long an explicit location request may take before it is given up. */
    private const val REQUEST_TIMEOUT_MILLIS = 30_000L

    fun isLocationEnabled(context: Context): Boolean {
        // Without a location service, location counts as off.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /**
     * A request for a single location fix. When the device was located recently, a coarse
     * low-power fix is enough; otherwise a balanced one is asked for.
     */
    fun createLocationRequest(recentlyLocated: Boolean = false): LocationRequest {
        return LocationRequest.create().apply {
            priority = if (recentlyLocated) {
                LocationRequest.PRIORITY_LOW_POWER
            } else {
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }
            // A single update is asked for, and the request expires after the same 30 s the
            // caller's timeout allows.
            interval = 10_000L
            fastestInterval = 1_000L
            numUpdates = 1
            setExpirationDuration(REQUEST_TIMEOUT_MILLIS)
        }
    }

    /** The last known location when location is available, else null. */
    suspend fun getCurrentLocation(client: FusedLocationProviderClient): Location? =
        suspendCoroutine { continuation ->
            try {
                // Asking for availability throws SecurityException without the location
                // permission; that is caught below.
                client.locationAvailability
                    .addOnSuccessListener(AvailabilityListener(continuation, client))
                    .addOnFailureListener(FailureListener(continuation))
            } catch (e: SecurityException) {
                // No location permission
                continuation.resume(null)
            }
        }

    /** Requests a fresh location fix; null when none comes within the timeout. */
    suspend fun requestLocationWithTimeout(
        client: FusedLocationProviderClient,
        request: LocationRequest
    ): Location? = withTimeoutOrNull(REQUEST_TIMEOUT_MILLIS) {
        // When the timeout passes, the waiting call is cancelled and null is returned.
        currentLocation(client, request)
    }
}
