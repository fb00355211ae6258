/*
 * Draws placeholder artwork as a flat square with a centred, tinted icon. The icon is tinted once
 * at construction, then sized and placed again on each draw from the current bounds. Alpha and
 * colour filter changes invalidate the drawable.
 */
package app.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

/**
 * Placeholder artwork: a [background] colored square with [icon] tinted [foreground] in its middle, the icon
 * taking [iconScale] of the square's size.
 */
class CrossfadeDrawable(
    private val icon: Drawable?,
    @ColorInt private val background: Int,
    @ColorInt foreground: Int,
    private val iconScale: Float,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }

    init {
        // mutate keeps this tint from reaching other drawables that share the icon's state.
        icon?.mutate()?.colorFilter = PorterDuffColorFilter(foreground, PorterDuff.Mode.SRC_IN)
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawRect(b, paint)
        val icon = icon ?: return
        // The icon is sized from the shorter side. With bounds 0,0,200,100 and iconScale 0.5, size
        // is 50, left is 75 and top is 25, so the icon is centred at (100, 50).
        val size = (minOf(b.width(), b.height()) * iconScale).toInt()
        val left = b.centerX() - size / 2
        val top = b.centerY() - size / 2
        icon.setBounds(left, top, left + size, top + size)
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        icon?.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
