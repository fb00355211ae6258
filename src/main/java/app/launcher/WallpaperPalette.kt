/*
 * Computes a wallpaper's main color and its light and dark hints from its pixels. A drawable is
 * first drawn into a bitmap at most 112 pixels on its longer side, and a bitmap is scaled down the
 * same way. The main color is the most common color after each channel drops its low four bits.
 * The hints come from the mean luminance and the share of dark pixels.
 */
package app.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * The main color of a wallpaper image and its hints, as the system's WallpaperColors gives them on
 * Android 8.1 and later: bit 1 = dark text reads well over it, bit 2 = it suits a dark theme.
 */
class WallpaperPalette(@ColorInt val primaryColor: Int, val colorHints: Int) {

    companion object {
        private const val HINT_SUPPORTS_DARK_TEXT = 1
        private const val HINT_SUPPORTS_DARK_THEME = 2

        private const val BRIGHT_IMAGE_MEAN_LUMINANCE = 0.75f
        private const val DARK_THEME_MEAN_LUMINANCE = 0.25f
        private const val DARK_PIXEL_LUMINANCE = 0.45f
        private const val MAX_DARK_AREA = 0.05f

        /** The side of the square the image is scaled into before it is read */
        private const val SAMPLE_SIZE = 112

        fun fromDrawable(drawable: Drawable): WallpaperPalette {
            // Drawables without an intrinsic size report -1, so they are sampled as a 112 by 112
            // square.
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: SAMPLE_SIZE
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: SAMPLE_SIZE
            // For example, 1080 by 2340 gives a scale of 112/2340 and a 51 by 112 bitmap. Small
            // images keep their size.
            val scale = minOf(1f, SAMPLE_SIZE.toFloat() / maxOf(width, height))
            val bitmap = Bitmap.createBitmap(
                maxOf(1, (width * scale).toInt()),
                maxOf(1, (height * scale).toInt()),
                Bitmap.Config.ARGB_8888
            )
            // The caller's bounds are saved and put back after drawing.
            val bounds = drawable.copyBounds()
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(Canvas(bitmap))
            drawable.bounds = bounds
            // The temporary bitmap already fits 112, so fromBitmap reads it unscaled and it is
            // recycled afterwards.
            return fromBitmap(bitmap).also { bitmap.recycle() }
        }

        fun fromBitmap(bitmap: Bitmap): WallpaperPalette {
            val scale = minOf(1f, SAMPLE_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
            val sample = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    maxOf(1, (bitmap.width * scale).toInt()),
                    maxOf(1, (bitmap.height * scale).toInt()),
                    true
                )
            } else {
                bitmap
            }
            val pixels = IntArray(sample.width * sample.height)
            sample.getPixels(pixels, 0, sample.width, 0, 0, sample.width, sample.height)
            // Only the scaled copy is recycled, never the caller's bitmap.
            if (sample !== bitmap) sample.recycle()

            // The most frequent color, each channel taken to 4 bits
            val counts = HashMap<Int, Int>()
            var luminanceSum = 0.0
            var darkPixels = 0
            for (pixel in pixels) {
                // Alpha is forced to opaque so transparency does not change the luminance.
                val luminance = ColorUtils.calculateLuminance(pixel or -0x1000000)
                luminanceSum += luminance
                if (luminance < DARK_PIXEL_LUMINANCE) darkPixels++
                val key = pixel and 0xf0f0f0
                counts[key] = (counts[key] ?: 0) + 1
            }
            val dominant = counts.maxByOrNull { it.value }?.key ?: 0
            // Setting bit 0x08 puts each channel in the middle of its bucket, so 0x30 becomes
            // 0x38.
            val primaryColor = if (pixels.isEmpty()) 0 else Color.rgb(
                (dominant shr 16 and 0xff) or 0x08,
                (dominant shr 8 and 0xff) or 0x08,
                (dominant and 0xff) or 0x08
            )

            var hints = 0
            if (pixels.isNotEmpty()) {
                val meanLuminance = luminanceSum / pixels.size
                // A 112 by 112 sample (12544 pixels) needs mean luminance above 0.75 and fewer
                // than 627.2 pixels below 0.45.
                if (meanLuminance > BRIGHT_IMAGE_MEAN_LUMINANCE && darkPixels < pixels.size * MAX_DARK_AREA) {
                    hints = hints or HINT_SUPPORTS_DARK_TEXT
                }
                if (meanLuminance < DARK_THEME_MEAN_LUMINANCE) {
                    hints = hints or HINT_SUPPORTS_DARK_THEME
                }
            }
            return WallpaperPalette(primaryColor, hints)
        }
    }
}
