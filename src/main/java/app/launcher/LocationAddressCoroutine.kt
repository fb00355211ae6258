/*
 * Turns the current value of a shared location reference into a geocoded address, using the
 * weather manager reached through the name coroutine's parent.
 */
package app.launcher

import android.location.Address
import android.location.Location
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class LocationAddressCoroutine(
    private val locationNameCoroutine: LocationNameCoroutine,
    private val location: AtomicReference<Location?>,
) : suspend (CoroutineScope) -> Address? {
    /**
     * The reference must hold a non-null location when this runs, or the !! assertions throw; the
     * scope argument is not read.
     */
    override suspend fun invoke(scope: CoroutineScope) = locationNameCoroutine.parent.weatherManager.geocodeLocation(
        location.get()!!.latitude,
        location.get()!!.longitude,
    )
}
