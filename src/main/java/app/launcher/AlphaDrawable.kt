/*
 * Forwards bounds, drawing, alpha and the color filter to one drawable loaded from iconRes. When
 * the resource gives no drawable, draw does nothing and the intrinsic sizes report -1. Each setter
 * also calls invalidateSelf so the view redraws with the change.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/**
 * The icon of a page's action-bar button, loaded from [iconRes]; its alpha can be
 * changed without affecting other users of the same resource.
 */
class AlphaDrawable(context: Context, @DrawableRes val iconRes: Int) : Drawable() {
    private val icon: Drawable? = ContextColors.getDrawable(context, iconRes)?.mutate()
    /**
     * Kept apart from the icon so getAlpha reports the last value set, starting at 255, even when
     * the resource gave no drawable.
     */
    private var alphaValue = 255

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        icon?.bounds = bounds
    }

    override fun draw(canvas: Canvas) {
        icon?.draw(canvas)
    }

    /**
     * -1 means no intrinsic size, which is what a missing drawable reports.
     */
    override fun getIntrinsicWidth(): Int = icon?.intrinsicWidth ?: -1

    override fun getIntrinsicHeight(): Int = icon?.intrinsicHeight ?: -1

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        icon?.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = alphaValue

    override fun setColorFilter(colorFilter: ColorFilter?) {
        icon?.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
