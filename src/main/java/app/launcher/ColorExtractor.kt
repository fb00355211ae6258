package app.launcher

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * Color arithmetic for icons and notifications: alpha changes and contrast fixing.
 */
class ColorExtractor private constructor() {

    /** [color] with its alpha replaced by [alpha] (0..255). */
    @ColorInt
    fun withAlpha(@ColorInt color: Int, alpha: Int): Int =
        ColorUtils.setAlphaComponent(color, alpha.coerceIn(0, 255))

    /** [color] with its alpha replaced by [fraction] (0..1) of full opacity. */
    @ColorInt
    fun withAlphaFraction(@ColorInt color: Int, fraction: Float): Int =
        withAlpha(color, Math.round(fraction.coerceIn(0f, 1f) * 255f))

    companion object {
        @JvmStatic
        val instance = ColorExtractor()

        /**
         * Returns [color], made lighter or darker as little as needed to reach a contrast
         * ratio of [minRatio] against [other]. When [findFg] is true [color] is the
         * foreground drawn over [other], otherwise it is the background under [other].
         */
        @JvmStatic
        @ColorInt
        fun findContrastingColor(@ColorInt color: Int, @ColorInt other: Int, findFg: Boolean, minRatio: Double): Int {
            // Contrast is measured on opaque colours; the original alpha is put back at the end.
            var fg = opaque(if (findFg) color else other)
            var bg = opaque(if (findFg) other else color)
            // When there is already enough contrast, color is returned as it is, alpha included.
            if (ColorUtils.calculateContrast(fg, bg) >= minRatio) return color

            val lab = DoubleArray(3)
            ColorUtils.colorToLAB(if (findFg) fg else bg, lab)
            val a = lab[1]
            val b = lab[2]
            val startL = lab[0]
            val otherL = DoubleArray(3).also { ColorUtils.colorToLAB(if (findFg) bg else fg, it) }[0]
            // Move away from the other color's lightness: darker if it is light, lighter if it is dark.
            var near = startL
            // Bisects lightness between the start and the far end (0 or 100), keeping a and b so
            // the hue stays.
            var far = if (otherL >= 50.0) 0.0 else 100.0
            var i = 0
            // At most 15 halvings, so a range of 100 narrows to about 0.003 in L.
            while (i < 15 && Math.abs(far - near) > 0.00001) {
                val l = (near + far) / 2
                val candidate = ColorUtils.LABToColor(l, a, b)
                if (findFg) fg = candidate else bg = candidate
                // far keeps the passing side, so the result is built from far and not from the
                // last midpoint.
                if (ColorUtils.calculateContrast(fg, bg) > minRatio) far = l else near = l
                i++
            }
            val result = ColorUtils.LABToColor(far, a, b)
            return ColorUtils.setAlphaComponent(result, Color.alpha(color))
        }

        private fun opaque(@ColorInt color: Int): Int = ColorUtils.setAlphaComponent(color, 255)
    }
}
