/*
 * Draws a fixed icon bitmap scaled into the drawable's bounds through one paint that holds both
 * the alpha and the colour filter. The greying from isAvailable and the filter from setColorFilter
 * use that same filter slot, so whichever was set last wins.
 */
package app.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws an icon [bitmap] stretched to the drawable's bounds.
 */
class BitmapIconDrawable(val bitmap: Bitmap) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** Drawn greyed out while the app is not available (disabled, or its storage is not mounted). */
    var isAvailable: Boolean = true
        set(value) {
            // An unchanged value returns early, so a filter from setColorFilter survives repeated
            // assignments of the same value.
            if (field == value) return
            field = value
            paint.colorFilter = if (value) null else android.graphics.ColorMatrixColorFilter(android.graphics.ColorMatrix().apply { setSaturation(0f) })
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        // Drawing a recycled bitmap would throw, so the frame is left empty.
        if (bitmap.isRecycled) return
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height

    override fun setAlpha(alpha: Int) {
        if (paint.alpha != alpha) {
            paint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun getAlpha(): Int = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Opaque only for a bitmap without an alpha channel drawn at paint alpha 255.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int =
        if (bitmap.hasAlpha() || paint.alpha < 255) PixelFormat.TRANSLUCENT else PixelFormat.OPAQUE
}
