/*
 * Pairs a millisecond start/end span with a peak amount; nonzero means precipitation.
 */
package app.launcher

data class PrecipitationChangeEvent(
    val startMillis: Long,
    val endMillis: Long,
    val maxPrecipitationAmount: Float,
) {
    val hasPrecipitation get() = maxPrecipitationAmount != 0f
}
