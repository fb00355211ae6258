package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Finds the scale that makes a legacy icon take about the same visual area as the others:
 * the drawable is drawn into a small square, the area of its opaque pixels is measured and
 * icons that cover more than [MAX_AREA_RATIO] of the square are scaled down to it.
 */
class IconScaleCalculator private constructor(private val size: Int) {

    /**
     * One bitmap, canvas and pixel buffer are shared by all calls, which is why getScale is
     * synchronized.
     */
    private val bitmap: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    private val pixels = IntArray(size * size)

    @Synchronized
    fun getScale(drawable: Drawable): Float {
        var width = drawable.intrinsicWidth
        var height = drawable.intrinsicHeight
        // Drawables without an intrinsic size, such as a plain colour, fill the whole square.
        if (width <= 0 || height <= 0) {
            width = size
            height = size
        }
        // Fit the drawable into the square, keeping its aspect ratio.
        val fit = size.toFloat() / max(width, height)
        // Example: with size 64, a 128×64 drawable gets fit 0.5, w 64, h 32, left 0 and top 16.
        val w = max(1, (width * fit).toInt())
        val h = max(1, (height * fit).toInt())
        val left = (size - w) / 2
        val top = (size - h) / 2

        // Clears what the previous call drew.
        bitmap.eraseColor(Color.TRANSPARENT)
        // The caller's bounds are restored after drawing, so the drawable is left as it was.
        val oldBounds = drawable.copyBounds()
        drawable.setBounds(left, top, left + w, top + h)
        drawable.draw(canvas)
        drawable.bounds = oldBounds

        bitmap.getPixels(pixels, 0, size, 0, 0, size, size)
        var opaque = 0
        for (y in 0 until size) {
            val row = y * size
            for (x in 0 until size) {
                // A pixel counts as opaque above alpha 40 out of 255.
                if ((pixels[row + x] ushr 24) > ALPHA_THRESHOLD) opaque++
            }
        }
        // A fully transparent drawable keeps its size.
        if (opaque == 0) return 1f

        val areaRatio = opaque.toFloat() / (size * size)
        // Example: a full-bleed square gives areaRatio 1 and scale √0.7854 ≈ 0.886.
        return if (areaRatio > MAX_AREA_RATIO) sqrt(MAX_AREA_RATIO / areaRatio) else 1f
    }

    companion object {
        private const val ALPHA_THRESHOLD = 40
        // Area of the circle inscribed in the square: a full-bleed square icon shrinks to it.
        private const val MAX_AREA_RATIO = 0.7854f
        private const val MAX_SIZE = 64

        /**
         * Sizes are clamped to 1..64; larger icons are measured at 64.
         */
        fun create(iconSize: Int): IconScaleCalculator = IconScaleCalculator(iconSize.coerceIn(1, MAX_SIZE))
    }
}
