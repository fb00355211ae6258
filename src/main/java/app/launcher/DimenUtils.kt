package app.launcher

/** Rounding of pixel dimensions computed as floats. */
object DimenUtils {
    /** Rounds [value] to the nearest whole pixel. */
    fun round(value: Float): Int = Math.round(value)

    /** [value] rounded to a whole number, as text (e.g. a percentage). */
    fun format(value: Double): String = Math.round(value).toString()
}
