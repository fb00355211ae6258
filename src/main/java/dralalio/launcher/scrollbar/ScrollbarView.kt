/*
 * A RubberBandLayout that fades its children out near its top and bottom using gradient masks. It
 * draws an optional ScrollbarController, which the caller assigns, above the children and sends
 * touches to it. It also supplies a RecyclerView edge-effect factory that turns overscroll pulls
 * into setOverscroll calls. setBarHeights, setPadding and onSizeChanged only set bits in
 * dirtyFlags. dispatchDraw then rebuilds the matching band rect and shader before it masks.
 */
package dralalio.launcher.scrollbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent

import app.launcher.MathUtils
import app.launcher.resolveBooleanAttribute
import app.launcher.resolveColor

import dralalio.launcher.R
import dralalio.launcher.ui.RubberBandLayout

class ScrollbarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RubberBandLayout(context, attrs, defStyle) {
    companion object {
        /**
         * Used for the top band and runs from transparent at the top edge to opaque black lower
         * down. Under DST_IN, child pixels at the edge disappear and pixels below the band stay
         * whole.
         */
        private val verticalGradientColors = intArrayOf(Color.TRANSPARENT, 0x50000000, Color.BLACK)
        private val verticalGradientStops = floatArrayOf(0f, 0.66f, 1f)
        /**
         * The mirror of the top gradient, for the bottom band. It is opaque at the band's top and
         * transparent at the bottom edge, with the middle stop at 0.33 to match 0.66.
         */
        private val horizontalGradientColors = intArrayOf(Color.BLACK, 0x50000000, Color.TRANSPARENT)
        private val horizontalGradientStops = floatArrayOf(0f, 0.33f, 1f)
    }
    var scrollbar: ScrollbarController? = null

    val textColorOnWallpaper: Int
    val textShadowColorOnWallpaper: Int
    private val onWallpaperDark: Boolean
    var scrollbarEnabled: Boolean
    // Bit 1: the top band must be rebuilt, bit 2: the bottom band must be rebuilt.
    private var dirtyFlags: Int = 0
    /**
     * verticalVisible gates the top band and horizontalVisible gates the bottom band.
     * setBarHeights sets each to false when its height is 0.
     */
    private var verticalVisible: Boolean
    private var horizontalVisible: Boolean

    // Pixel heights of the fading bands at top/bottom.
    private var topBarHeight = 200
    private var bottomBarHeight = 200

    private val topBarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomBarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val topBarRect = Rect()
    private val bottomBarRect = Rect()

    init {
        textColorOnWallpaper = context.resolveColor(R.attr.onWallpaperColor)
        textShadowColorOnWallpaper = context.resolveColor(R.attr.shadowColorOnWallpaper)
        onWallpaperDark = context.resolveBooleanAttribute(R.attr.isOnWallpaperDark)
        scrollbarEnabled = true
        verticalVisible = true
        horizontalVisible = true
        topBarHeight = 200
        bottomBarHeight = 200
        setWillNotDraw(false)

        // Both heights are 200 and both bands are visible, so both bits get set. The first full
        // dispatchDraw then builds both shaders.
        if (verticalVisible && topBarHeight > 0) dirtyFlags = dirtyFlags or 1
        if (horizontalVisible && bottomBarHeight > 0) dirtyFlags = dirtyFlags or 2

        // DST_IN keeps the children's pixels scaled by the gradient's alpha,
        // so they fade out towards the top and bottom edges.
        val dstInPaint = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        topBarPaint.xfermode = dstInPaint
        bottomBarPaint.xfermode = dstInPaint
    }

    private fun updateTopBar() {
        // h is the content height between the paddings. The band is clamped to it: with height 150
        // and no padding, barH is 150 instead of 200.
        val h = height - paddingTop - paddingBottom
        val barH = MathUtils.min(topBarHeight, h)

        val left = paddingLeft
        val top = paddingTop
        val right = width - paddingRight
        val bottom = top + barH

        topBarRect.set(left, top, right, bottom)

        val shader = LinearGradient(
            left.toFloat(),
            top.toFloat(),
            left.toFloat(),
            bottom.toFloat(),
            verticalGradientColors,
            verticalGradientStops,
            Shader.TileMode.CLAMP
        )
        topBarPaint.shader = shader
    }

    private fun updateBottomBar() {
        val h = height - paddingTop - paddingBottom
        val barH = MathUtils.min(bottomBarHeight, h)

        val left = paddingLeft
        // Places the band at the bottom of the content area. With height 1000, no padding and barH
        // 200, the rect spans 800..1000. CLAMP holds the end colors outside the band.
        val top = paddingTop + (h - barH)
        val right = width - paddingRight
        val bottom = top + barH

        bottomBarRect.set(left, top, right, bottom)

        val shader = LinearGradient(
            left.toFloat(),
            top.toFloat(),
            left.toFloat(),
            bottom.toFloat(),
            horizontalGradientColors,
            horizontalGradientStops,
            Shader.TileMode.CLAMP
        )
        bottomBarPaint.shader = shader
    }

    /**
     * Edge effects for the list inside this view: instead of the platform's glow, a pull past the list's top or
     * bottom moves this view (the rubber band), and letting go springs it back.
     */
    fun createEdgeEffectFactory(): androidx.recyclerview.widget.RecyclerView.EdgeEffectFactory =
        object : androidx.recyclerview.widget.RecyclerView.EdgeEffectFactory() {
            // deltaDistance is a fraction of the list's size, so multiplying by height gives
            // pixels. Two top pulls of 0.1 on a 1000px list sum to 200. Bottom pulls are negated
            // so the view moves the other way.
            override fun createEdgeEffect(view: androidx.recyclerview.widget.RecyclerView, direction: Int): android.widget.EdgeEffect =
                object : android.widget.EdgeEffect(view.context) {
                    private var pulled = 0f

                    // Forwards with displacement 0.5, which the two-argument version ignores.
                    override fun onPull(deltaDistance: Float) = onPull(deltaDistance, 0.5f)

                    override fun onPull(deltaDistance: Float, displacement: Float) {
                        val sign = if (direction == DIRECTION_BOTTOM) -1f else 1f
                        pulled += sign * deltaDistance * view.height
                        setOverscroll(pulled)
                    }

                    override fun onRelease() {
                        pulled = 0f
                        animateOverscroll(0f)
                    }

                    // A fling that reaches the edge adds no overscroll. Like a release, it clears
                    // pulled and animates back to 0.
                    override fun onAbsorb(velocity: Int) {
                        pulled = 0f
                        animateOverscroll(0f)
                    }

                    // Reports unfinished while any pull is stored. draw paints nothing, so no
                    // platform glow appears.
                    override fun isFinished(): Boolean = pulled == 0f

                    override fun draw(canvas: Canvas): Boolean = false
                }
        }

    /** The home activity starts: no drag or overscroll is left over from before it stopped. */
    fun start() {
        // Ends any scrollbar drag and clears overscroll before redrawing.
        scrollbar?.endDrag(true)
        setOverscroll(0f)
        invalidate()
    }

    /**
     * Marks a band dirty only when its height actually changes, and a height of 0 hides that band.
     * It invalidates whenever any bit is set, including bits left over from earlier.
     */
    fun setBarHeights(top: Int, bottom: Int) {
        if (topBarHeight != top) {
            topBarHeight = top
            verticalVisible = top != 0
            dirtyFlags = dirtyFlags or 1
        }
        if (bottomBarHeight != bottom) {
            bottomBarHeight = bottom
            horizontalVisible = bottom != 0
            dirtyFlags = dirtyFlags or 2
        }
        if (dirtyFlags != 0) invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val width = width
        val height = height
        // When this early return is taken, dirty bits stay set. The shaders are then rebuilt on
        // the first draw that does mask.
        val needsMask = verticalVisible || horizontalVisible
        if (visibility != VISIBLE || width == 0 || height == 0 || !needsMask) {
            // If we're not visible or have a 0 width or height then we don't need to try applying
            // an alpha mask. We just need to call super.dispatchDraw.
            super.dispatchDraw(canvas)
            return
        }

        // Update cached shaders if sizes changed.
        if (dirtyFlags and 1 == 1) {
            dirtyFlags = dirtyFlags and 1.inv()
            updateTopBar()
        }
        if (dirtyFlags and 2 == 2) {
            dirtyFlags = dirtyFlags and 2.inv()
            updateBottomBar()
        }

        // Create a new transparent layer the same size as this view and have the children
        // draw themselves into that. We'll then draw the gradient masks over the children using
        // the DST_IN xfermode.
        val saveCount = canvas.saveLayer(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            null
        )
        super.dispatchDraw(canvas)

        // The bands are drawn after the children and inside the layer, so their alpha masks what
        // the children have just drawn.
        if (verticalVisible && topBarHeight > 0) {
            canvas.drawRect(topBarRect, topBarPaint)
        }
        if (horizontalVisible && bottomBarHeight > 0) {
            canvas.drawRect(bottomBarRect, bottomBarPaint)
        }

        // Composites the masked layer back onto the canvas.
        canvas.restoreToCount(saveCount)
    }

    override fun draw(canvas: Canvas) {
        // View.draw runs dispatchDraw, so the scrollbar is drawn after the masked layer is
        // restored. It sits above the children and is not faded.
        super.draw(canvas)
        val bar = scrollbar
        bar?.onDraw(canvas)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (scrollbarEnabled) {
            val bar = scrollbar
            if (bar != null) {
                val x = ev.x
                // Takes the gesture from the children when the touch x is near either edge.
                // Otherwise RubberBandLayout decides. With the scrollbar disabled or null, this
                // never intercepts.
                if (bar.isNearRightEdge(x) || bar.isNearLeftEdge(x) || super.onInterceptTouchEvent(ev)) {
                    return true
                }
            }
        }
        return false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val bar = scrollbar
        bar?.let { it.onSizeChanged(w, h, oldw, oldh) }

        // Only recompute bars when height changes.
        if (h != oldh) dirtyFlags = dirtyFlags or 1 or 2
    }

    /**
     * When the scrollbar consumes a touch, the view redraws so the scrollbar's new state shows.
     * All other touches go to RubberBandLayout.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Handle scrollbar-specific touch events.
        if (scrollbarEnabled) {
            val bar = scrollbar
            if (bar != null && bar.handleTouch(ev)) {
                invalidate()
                return true
            }
        }

        return super.onTouchEvent(ev)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // The padding is compared before super updates it, because afterwards paddingTop already
        // equals top. Changes to left or right padding set no bits.
        if (paddingTop != top) dirtyFlags = dirtyFlags or 1
        if (paddingBottom != bottom) dirtyFlags = dirtyFlags or 2
        super.setPadding(left, top, right, bottom)
    }

    val isOnWallpaperDark: Boolean
        get() = onWallpaperDark
}
