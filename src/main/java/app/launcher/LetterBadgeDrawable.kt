/*
 * Draws a round letter avatar that fits its bounds: a filled circle with one centred bold label
 * whose text size follows the circle's radius. setAlpha scales both paints from their starting
 * alphas, and a colour filter applies to both.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * A filled circle of [backgroundColor] showing the upper-cased [letter] in [textColor]:
 * the avatar of a sender or contact that has no picture.
 */
class LetterBadgeDrawable(
    context: Context,
    letter: CharSequence,
    textColor: Int,
    backgroundColor: Int
) : Drawable() {

    constructor(context: Context, letter: Char, textColor: Int, backgroundColor: Int) :
        this(context, letter.toString(), textColor, backgroundColor)

    /**
     * Upper-cased once here, so draw never changes case; an empty letter leaves just the circle.
     */
    private val text: String = letter.toString().uppercase()
    /**
     * The intrinsic size is 48 dp in pixels, e.g. 144 at density 3.
     */
    private val size = (SIZE_DP * context.resources.displayMetrics.density).toInt()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    /**
     * These keep the alphas the colours came with, so setAlpha scales from them and not from the
     * last value set.
     */
    private val backgroundAlpha = backgroundPaint.alpha
    private val textAlpha = textPaint.alpha
    private var alphaValue = 255

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val radius = minOf(bounds.width(), bounds.height()) / 2f
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        canvas.drawCircle(cx, cy, radius, backgroundPaint)
        if (text.isEmpty()) return
        textPaint.textSize = radius * TEXT_RATIO
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on cy.
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, cx, baseline, textPaint)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        // E.g. a colour alpha of 200 with alpha 128 gives 200*128/255 = 100.
        backgroundPaint.alpha = backgroundAlpha * alpha / 255
        textPaint.alpha = textAlpha * alpha / 255
        invalidateSelf()
    }

    override fun getAlpha(): Int = alphaValue

    override fun setColorFilter(colorFilter: ColorFilter?) {
        backgroundPaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        private const val SIZE_DP = 48
        private const val TEXT_RATIO = 1.1f
    }
}
