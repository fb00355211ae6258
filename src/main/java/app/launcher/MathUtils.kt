/*
 * Int and Float clamp, min and max helpers; the clamps test the lower bound first, so if min
 * exceeds max then min wins: clamp(5, 10, 3) gives 10.
 */
package app.launcher

/**
 * Small clamp/min/max helpers for the layout code.
 */
object MathUtils {
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /** Clamps [value] into 0..[max]. */
    fun clamp(value: Int, max: Int): Int = clamp(value, 0, max)

    fun min(a: Int, b: Int): Int = if (a <= b) a else b

    /**
     * Delegates to kotlin.math, which returns NaN if either argument is NaN.
     */
    fun min(a: Float, b: Float): Float = kotlin.math.min(a, b)

    fun max(a: Int, b: Int): Int = if (a >= b) a else b

    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)
}
