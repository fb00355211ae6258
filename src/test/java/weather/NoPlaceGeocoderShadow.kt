package weather

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-only shadow of the platform's Geocoder (the system's/Play's service, not the project's logic): Robolectric
 * shadows only its listener forms, so the synchronous name search the launcher calls would wait a minute for a
 * service that isn't there. This one finds no place for any name, as the service does for an unknown address.
 */
@Implements(Geocoder::class)
class NoPlaceGeocoderShadow {

    /**
     * Any name and any maxResults give an empty list at once, so the launcher's no-results path
     * runs without waiting for a service.
     */
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = emptyList()
}
