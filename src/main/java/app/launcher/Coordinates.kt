package app.launcher

import android.location.Location

/** A geographic position in degrees, as the weather location is saved. */
data class Coordinates(
    val latitude: Float,
    val longitude: Float
) {

    /**
     * Narrowing to Float keeps about 1e-5 degrees, which is a metre or two.
     */
    constructor(location: Location) : this(location.latitude.toFloat(), location.longitude.toFloat())
}
