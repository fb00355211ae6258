/*
 * Connects a location-settings task to a suspended coroutine: on success, the waiting continuation
 * resumes with null.
 */
package app.launcher

import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting coroutine once the task has succeeded.
 */
internal class LocationSuccessListener<TResult>(
    private val continuation: Continuation<Unit?>
) : OnSuccessListener<LocationSettingsResponse> {
    override fun onSuccess(response: LocationSettingsResponse) {
        // A continuation may resume only once, so this listener must fire at most once per
        // continuation.
        continuation.resume(null)
    }
}
