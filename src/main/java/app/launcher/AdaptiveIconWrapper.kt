package app.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import dralalio.launcher.icon.AdaptiveIconManager

/**
 * An adaptive icon (background and foreground layer) drawn clipped to the icon shape the user
 * chose ([AdaptiveIconManager.cachedShapePath], a path in a 100x100 box). As with the system's
 * AdaptiveIconDrawable, the layers are 1.5 times the icon's size, centred.
 */
class AdaptiveIconWrapper(
    val background: Drawable?,
    val foreground: Drawable?
) : Drawable() {

    private val mask = Path()
    private val matrix = Matrix()

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Half the extra goes on each side. For a 100 px wide icon, the inset is 25, so the layers
        // are 150 wide, centred.
        val inset = (bounds.width() * EXTRA / 2).toInt()
        val insetY = (bounds.height() * EXTRA / 2).toInt()
        val layer = Rect(bounds.left - inset, bounds.top - insetY, bounds.right + inset, bounds.bottom + insetY)
        background?.bounds = layer
        foreground?.bounds = layer
        // Scales the 100x100 shape path to the bounds, then moves it to their origin. A 48 px icon
        // scales by 0.48.
        matrix.setScale(bounds.width() / 100f, bounds.height() / 100f)
        matrix.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
        mask.reset()
        AdaptiveIconManager.cachedShapePath.transform(matrix, mask)
    }

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        // The layers reach past the bounds. The clip cuts them to the shape, and restoreToCount
        // removes the clip afterwards.
        canvas.clipPath(mask)
        background?.draw(canvas)
        foreground?.draw(canvas)
        canvas.restoreToCount(save)
    }

    // The layers' size less the extra around them; -1 (no size) when there are no layers.
    override fun getIntrinsicWidth(): Int = layerSize(background?.intrinsicWidth ?: foreground?.intrinsicWidth ?: -1)

    override fun getIntrinsicHeight(): Int = layerSize(background?.intrinsicHeight ?: foreground?.intrinsicHeight ?: -1)

    /**
     * A 150 px layer gives 150 / 1.5 = 100. A size of 0 or less gives -1.
     */
    private fun layerSize(size: Int): Int = if (size <= 0) -1 else (size / (1 + EXTRA)).toInt()

    override fun setAlpha(alpha: Int) {
        background?.alpha = alpha
        foreground?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        background?.colorFilter = colorFilter
        foreground?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val EXTRA = 0.5f
    }
}
