/*
 * Shows the scrollbar's floating bubble: a centered letter for an AlphabetSection, a tinted icon
 * for an IconItem, and nothing for other items. setCurrentSection stores the section, toggles
 * visibility, fades in on the first non-null section and requests a redraw, which onDraw then
 * renders. setHandleColor supplies the label and icon color, which starts at 0.
 */
package dralalio.launcher.scrollbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import app.launcher.LayoutUtils
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ViewUtil

class ScrollbarHandle @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {


    private var currentSection: ListItem? = null
    private val fadeAnimator: ValueAnimator
    private val basePaint: Paint
    private val labelPaint: Paint
    private val bounds = Rect()
    private var handleColor: Int = 0
    /**
     * Side of the square icon box in pixels, fixed in init, while handleLeft and handleTop are
     * recomputed on every icon draw.
     */
    private var handleSize: Float = 0.toFloat()
    private var handleLeft: Float = 0.toFloat()
    private var handleTop: Float = 0.toFloat()
    private var scrollManager: BaseModule? = null

    init {
        this.basePaint = Paint()
        run {
            basePaint.isAntiAlias = true
            basePaint.textSize = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_text_size).toFloat()
            basePaint.textAlign = Paint.Align.LEFT
        }

        // Copies the base paint's antialiasing, size and alignment, then swaps in the typeface
        // used for letters.
        this.labelPaint = Paint(basePaint).apply {
            typeface = LauncherApplication.get(context).editor.typefaces.getTypeface(true, false)
        }

        this.fadeAnimator = ValueAnimator.ofFloat(0f, 1f)

        this.setBackgroundResource(R.drawable.circle_dark_white)
        this.visibility = View.INVISIBLE

        val resources = context.resources
        val elevation = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_elevation).toFloat()
        val fm = basePaint.fontMetrics
        // The icon is 80% of the font's line height; for example, ascent -30 and descent 8 give
        // 0.8 × 38 = 30.4 px.
        this.handleSize = 0.8f * (fm.descent - fm.ascent)

        this.fadeAnimator.apply {
            duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener { valueAnimator -> alpha = valueAnimator.animatedFraction }
        }

        LayoutUtils.applyElevation(this, elevation)
    }

    /**
     * Returning false lets the framework apply the fade alpha directly while drawing, without an
     * offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    fun setHandleColor(nightMode: Int, color: Int) {
        handleColor = color
        ViewUtil.applyBackgroundTint(nightMode, this)
        labelPaint.color = color
        invalidate()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val currentSection = currentSection ?: return
        if (currentSection is AlphabetSection) {
            val letter = currentSection.letter
            // The same Rect is reused, so the clip size is read into height and width before
            // getTextBounds overwrites it.
            canvas.getClipBounds(bounds)
            val height = bounds.height()
            val width = bounds.width()
            labelPaint.getTextBounds(letter, 0, letter.length, bounds)
            // Text bounds are relative to the baseline origin, so subtracting left and bottom
            // centers the glyph's box.
            val x = height / 2f - bounds.width() / 2f - bounds.left
            val y = width / 2f + bounds.height() / 2f - bounds.bottom
            canvas.drawText(letter, x, y, labelPaint)
        } else {
            if (currentSection is IconItem) {
                val drawable = currentSection.getDrawableForColor(handleColor)
                // Centers the icon box, shifted one pixel left; for example, a 48 px view and a 30
                // px box give left 8 and top 9.
                handleLeft = (width - handleSize) / 2 - 1
                handleTop = (height - handleSize) / 2
                drawable?.setBounds(handleLeft.toInt(), handleTop.toInt(), (handleLeft + handleSize).toInt(), (handleTop + handleSize).toInt())
                drawable?.draw(canvas)
            }
        }
    }

    fun setCurrentSection(section: ListItem?) {
        // Comparison is by identity. Null hides at once with no fade-out, a first section fades
        // in, and switching between two sections only redraws.
        if (currentSection !== section) {
            if (section == null) {
                visibility = View.INVISIBLE
            } else if (currentSection == null) {
                visibility = View.VISIBLE
                fadeAnimator.start()
            }
            currentSection = section
        }
        invalidate()
    }

    fun getScrollManager(): BaseModule? = scrollManager

    fun setScrollManager(scrollManager: BaseModule) {
        this.scrollManager = scrollManager
    }

    companion object
}
