package app.launcher

/** Rounding of pixel dimensions computed as floats. */
object DimenUtils {
    /** Rounds [value] to the nearest whole pixel. */
    fun round(value: Float): Int = Math.round(value)
}
