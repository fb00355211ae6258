/*
 * Draws the cached icon shape path twice, first filled and then stroked, in one border colour.
 * onBoundsChange scales the path into the bounds once, so draw only has to set the two paints'
 * colours. Subclasses choose the fill's opacity, and this drawable's own alpha is multiplied into
 * the border colour's alpha for both paints.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import dralalio.launcher.icon.AdaptiveIconManager

/**
 * An icon in the user's icon shape ([AdaptiveIconManager.cachedShapePath]) drawn as an outline
 * of [borderColor] filled with the same colour at [getFillAlpha] opacity.
 */
abstract class OutlinedShapeDrawable(context: Context, private val borderColor: Int) : Drawable() {

    /**
     * 1.5 dp, so 3 px at density 2.
     */
    private val strokeWidth = 1.5f * context.resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@OutlinedShapeDrawable.strokeWidth
    }
    private val shape = Path()
    private val matrix = Matrix()
    /**
     * Applied in draw by scaling the paint colours' alpha, not by setting it on the paints.
     */
    private var alpha = 255

    // Opacity (0..1) of the fill inside the outline.
    abstract fun getFillAlpha(): Float

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Inset by half the stroke so that the outline stays inside the bounds.
        val inset = strokeWidth / 2f
        // The path is scaled from a 100-unit box: bounds 48 px wide with a 3 px stroke give a
        // scale of 45 / 100 = 0.45 and an offset of 1.5 px.
        matrix.setScale((bounds.width() - strokeWidth) / 100f, (bounds.height() - strokeWidth) / 100f)
        matrix.postTranslate(bounds.left + inset, bounds.top + inset)
        shape.reset()
        AdaptiveIconManager.cachedShapePath.transform(matrix, shape)
    }

    override fun draw(canvas: Canvas) {
        // The border colour's alpha byte, 0..255.
        val colorAlpha = borderColor ushr 24
        // Colour alpha 255, fill 0.2 and alpha 128 give 255 × 0.2 × 128 / 255 = 25.6, truncated to
        // 25.
        fillPaint.color = ColorUtils.setAlphaComponent(borderColor, (colorAlpha * getFillAlpha() * alpha / 255).toInt())
        // Integer arithmetic: 255 × 128 / 255 = 128.
        strokePaint.color = ColorUtils.setAlphaComponent(borderColor, colorAlpha * alpha / 255)
        canvas.drawPath(shape, fillPaint)
        // The stroke is drawn after the fill so the outline stays visible over it.
        canvas.drawPath(shape, strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        if (this.alpha != alpha) {
            this.alpha = alpha
            invalidateSelf()
        }
    }

    override fun getAlpha(): Int = alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Always translucent, since the fill is partly transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
