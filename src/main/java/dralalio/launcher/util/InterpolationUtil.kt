/*
 * Computes interpolation fractions: each inverse lerp returns where a value lies between a domain
 * start and end, throwing for an empty domain, and clamp bounds a float to a range.
 */
package dralalio.launcher.util

object InterpolationUtil {
  fun inverseLerp(domainStart: Float, domainEnd: Float, progress: Float): Float {
    val domainSize = domainEnd - domainStart
    if (domainSize == 0f) {
      throw IllegalArgumentException("Can't reverse interpolate with domain size of 0")
    }
    // Example: domain 10..20 with progress 15 gives 0.5; progress outside the domain gives a
    // result below 0 or above 1.
    return (progress - domainStart) / domainSize
  }

  fun clamp(min: Float, max: Float, value: Float) =
      maxOf(min, minOf(max, value))

  fun inverseLerpLong(domainStart: Long, domainEnd: Long, progress: Long): Float {
    val domainSize = domainEnd - domainStart
    if (domainSize == 0L) {
      throw IllegalArgumentException("Can't reverse interpolate with domain size of 0")
    }
    return (progress - domainStart).toFloat() / domainSize
  }
}
