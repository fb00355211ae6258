/*
 * Suspends until the fused provider delivers a location through a fresh update request, and yields
 * null when location permission is missing.
 */
package dralalio.launcher.util

import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun currentLocation(
    client: FusedLocationProviderClient,
    request: LocationRequest
) =
    suspendCancellableCoroutine<Location?> { continuation ->
        try {
            // Callbacks are posted on the main looper, so results arrive on the main thread
            // whatever dispatcher the caller uses.
            client.requestLocationUpdates(
                request,
                LocationResultCallback(continuation),
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // SecurityException 不可能なので諦める
            continuation.resume(null)
        }
    }
