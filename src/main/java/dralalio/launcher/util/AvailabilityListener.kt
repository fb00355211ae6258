/*
 * Turns a location-availability check into a suspended result. If the fused provider says location
 * is available, the last known location is requested and the continuation resumes with it. If
 * location is unavailable, or that request fails, the continuation resumes with null. Each branch
 * resumes exactly once per availability result.
 */
package dralalio.launcher.util

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AvailabilityListener(
    private val continuation: Continuation<Location?>,
    private val locationClient: FusedLocationProviderClient
) : OnSuccessListener<LocationAvailability> {
    override fun onSuccess(availability: LocationAvailability) {
        if (availability.isLocationAvailable) {
            // 最後に取得された場所情報を取得する
            locationClient.lastLocation
                .addOnSuccessListener(object : OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        // The task can succeed without any cached location, so a null here reaches
                        // the caller unchanged.
                        continuation.resume(location)
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        // 取得に失敗したので諦める
                        continuation.resume(null)
                    }
                })
        } else {
            // 場所情報が取得できない状態
            continuation.resume(null)
        }
    }
}
