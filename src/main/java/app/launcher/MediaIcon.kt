/*
 * Wraps a drawable and paints a blurred, translucent black copy of its shape underneath it.
 * setContext turns the dp radius into pixels; until it is called the radius is 0 and no shadow is
 * drawn. draw builds the shadow bitmap lazily from the current bounds and keeps it until the
 * radius or the bounds change.
 */
package app.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/**
 * A small icon shown right on the wallpaper (at-a-glance badges, scrollbar icons): drawn with
 * a soft shadow below it, as the launcher's texts on the wallpaper are, so that it stays
 * readable on light wallpapers.
 */
class MediaIcon(base: Drawable?) : DrawableWrapper(base) {

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        color = Color.argb(SHADOW_ALPHA, 0, 0, 0)
    }
    private var shadowRadius = 0f
    private var shadow: Bitmap? = null

    // Sizes the shadow for the context's screen density.
    fun setContext(context: Context) {
        // At density 3 the radius is 2 × 3 = 6 px; an unchanged radius keeps the cached shadow and
        // skips the redraw.
        val radius = SHADOW_RADIUS_DP * context.resources.displayMetrics.density
        if (radius != shadowRadius) {
            shadowRadius = radius
            shadow = null
            invalidateSelf()
        }
    }

    fun adjustForWallpaper(context: Context) = setContext(context)

    override fun onBoundsChange(bounds: android.graphics.Rect) {
        super.onBoundsChange(bounds)
        // The cached shadow was sized to the old bounds, so it is dropped and rebuilt on the next
        // draw.
        shadow = null
    }

    private fun createShadow(): Bitmap? {
        val base = drawable ?: return null
        val width = bounds.width()
        val height = bounds.height()
        if (width <= 0 || height <= 0 || shadowRadius <= 0f) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Moves the drawable's bounds onto the bitmap's origin so it is drawn fully inside the
        // bitmap.
        canvas.translate(-bounds.left.toFloat(), -bounds.top.toFloat())
        base.draw(canvas)
        val blur = Paint().apply { maskFilter = BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL) }
        val offset = IntArray(2)
        // The blurred alpha bitmap is larger than the source; offset gives where its top-left sits
        // relative to the source, and draw reads it after this call.
        val alpha = bitmap.extractAlpha(blur, offset)
        bitmap.recycle()
        shadowOffsetX = offset[0].toFloat()
        shadowOffsetY = offset[1].toFloat()
        return alpha
    }

    private var shadowOffsetX = 0f
    private var shadowOffsetY = 0f

    override fun draw(canvas: Canvas) {
        if (shadowRadius > 0f) {
            // A null result is not cached, so each later draw tries to build the shadow again.
            val bitmap = shadow ?: createShadow().also { shadow = it }
            if (bitmap != null) {
                // The alpha-only bitmap takes the paint's colour; the extra half radius drops the
                // shadow lower, 3 px for a 6 px radius.
                canvas.drawBitmap(bitmap, bounds.left + shadowOffsetX, bounds.top + shadowOffsetY + shadowRadius / 2, shadowPaint)
            }
        }
        // Drawn after the shadow so the icon sits on top of it.
        super.draw(canvas)
    }

    private companion object {
        const val SHADOW_RADIUS_DP = 2f
        const val SHADOW_ALPHA = 0x42
    }
}
