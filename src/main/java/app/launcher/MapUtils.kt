package app.launcher

/**
 * Holds no state; every lookup in the returned map misses.
 */
object MapUtils {
    // An icon pack's component -> drawable map when the pack names no component (the dots pack).
    fun createDefaultMap(): Map<String, String> = emptyMap()
}
