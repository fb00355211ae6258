/*
 * Wraps another drawable so that it fills a centred fraction of this drawable's bounds, optionally
 * over a filled circle. onBoundsChange works out the inner rectangle once, and draw then paints
 * the circle and the base into it. Intrinsic size is the base's size divided by scale, so the
 * scaled base keeps its natural size; without a usable base size it falls back to 48 dp. Alpha and
 * colour filters are passed on to the base.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Draws [base] shrunk to [scale] of the bounds and centred, over a circle of
 * [backgroundColor] (none when 0), tinted with [tintColor] (untinted when 0).
 */
open class ScaledDrawable(
    host: Context?,
    base: Drawable?,
    backgroundColor: Int = 0,
    tintColor: Int = 0,
    private val scale: Float = DEFAULT_SCALE
) : Drawable() {

    constructor(base: Drawable?, scale: Float) : this(null, base, 0, 0, scale)

    /**
     * mutate() keeps the tint and alpha set below from spreading to other drawables that share the
     * same constant state.
     */
    private val base: Drawable? = base?.mutate()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
    private val hasBackground = backgroundColor != 0
    /**
     * Kept so that setAlpha scales the colour's own alpha rather than overwriting it.
     */
    private val backgroundAlpha = Color.alpha(backgroundColor)
    private val density = host?.resources?.displayMetrics?.density ?: 1f
    private var alphaValue = 255
    private val innerBounds = Rect()

    init {
        if (tintColor != 0) {
            // SRC_IN keeps the base's shape but paints all of it in tintColor; a later
            // setColorFilter call replaces this tint.
            this.base?.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Example: bounds (0,0,100,100) at scale 0.5 give a 50x50 box from 25 to 75. Truncating to
        // Int can lose a pixel on odd sizes.
        val width = bounds.width() * scale
        val height = bounds.height() * scale
        val left = bounds.exactCenterX() - width / 2f
        val top = bounds.exactCenterY() - height / 2f
        innerBounds.set(left.toInt(), top.toInt(), (left + width).toInt(), (top + height).toInt())
        base?.bounds = innerBounds
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        if (hasBackground) {
            // The radius comes from the shorter side, so the circle stays inside bounds that are
            // not square.
            val radius = minOf(bounds.width(), bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, backgroundPaint)
        }
        base?.draw(canvas)
    }

    override fun getIntrinsicWidth(): Int {
        val width = base?.intrinsicWidth ?: -1
        // Example: a base 24 px wide at scale 0.5 reports 48, so when laid out at 48 the base
        // draws at 24. A missing or non-positive width gives 48 dp times density.
        return if (width > 0) (width / scale).toInt() else (DEFAULT_SIZE_DP * density).toInt()
    }

    override fun getIntrinsicHeight(): Int {
        val height = base?.intrinsicHeight ?: -1
        return if (height > 0) (height / scale).toInt() else (DEFAULT_SIZE_DP * density).toInt()
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        // Example: a background alpha of 128 with alpha 127 gives 128*127/255 = 63.
        backgroundPaint.alpha = backgroundAlpha * alpha / 255
        base?.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = alphaValue

    override fun setColorFilter(colorFilter: ColorFilter?) {
        base?.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        const val DEFAULT_SCALE = 0.5f
        private const val DEFAULT_SIZE_DP = 48
    }
}
