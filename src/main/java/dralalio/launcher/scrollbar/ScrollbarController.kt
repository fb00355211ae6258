/*
 * Draws a column of section labels, either letters or tinted icons, along one side of a list, and
 * turns drags on that column into section selection, a handle that follows the finger, and labels
 * that move aside near the finger. setSections and the layout callbacks feed refreshLayout, which
 * takes the track's height and resting top from FavoritesLayout; updateLabelLayout then derives
 * trackRect and the per-row metrics that onDraw reads. onTouchEvent starts a drag on ACTION_DOWN
 * and updates the handle and track on each event. On a section change it notifies the presenter
 * through a 64 ms throttle driven by scrollState and resetRunnable, and ACTION_UP or ACTION_CANCEL
 * goes to endDrag. A fade animator follows whether a drag or list scroll is in progress, a press
 * animator runs on each drag start and release, and the instance must be built on a thread with a
 * Looper because its Handler takes Looper.myLooper().
 */
package dralalio.launcher.scrollbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.launcher.FavoritesLayout
import app.launcher.HomeGridController

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtil

import kotlin.math.abs
import kotlin.math.pow

class ScrollbarController(
    private val controller: AppComponent,
    internal val view: ScrollbarView,
    private val handle: ScrollbarHandle,
    private val recyclerView: RecyclerView,
    internal val homeGridController: HomeGridController
) : FavoritesLayout.LayoutListener {

    companion object {
        /**
         * Throttle window: once a section change reaches the presenter, any further changes within
         * this many milliseconds are held, and only the latest one is sent when the window ends.
         */
        private const val SCROLL_RESET_INTERVAL_MS = 64L
    }

    private val resources: Resources = controller.context.resources

    internal val presenter = controller.scrollBar

    private val fadeAnimator: ValueAnimator
    private val pressAnimator: ValueAnimator
    /**
     * Section under the finger during a drag; it is null outside a drag, which makes
     * postScrollUpdate fall back to IDLE.
     */
    private var selectedSection: SectionedItemList.Section? = null
    private var sections: List<SectionedItemList.Section> = emptyList()

    private val scrollbarWidth: Float
    private val scrollbarRadius: Float
    private val leftEdgeThreshold: Float
    private val edgeThreshold: Float
    private val pressedOffset: Float
    private val tapSlop: Float
    private val handleMargin: Float
    private val handleDiameter: Float
    private val handleRadius: Float
    private val textSize: Float
    /**
     * Throttle state: IDLE sends the next section change at once, SCROLLED means one was sent
     * within the current window, and BLOCKED_SCROLL means a later change is waiting for
     * resetRunnable.
     */
    internal var scrollState: ScrollState = ScrollState.IDLE
    /**
     * Index of the section under the finger, or -1 when there is none; it is compared on every
     * move so that the presenter hears only real changes.
     */
    internal var lastSectionIndex: Int = -1

    private var trackRect: RectF = RectF()
    private var touchAreaLeft: Float = 0.0f
    private var touchAreaRight: Float = 0.0f
    private var touchAreaTop: Float = 0.0f
    private var minScrollValue: Float = 0.0f
    private var maxScrollValue: Float = 0.0f
    /**
     * Resting top of the track, computed by refreshLayout; scrollOffset animates away from it
     * while dragging and back to it afterwards.
     */
    private var targetOffset: Float = 0.0f
    /**
     * Current top of the track in view coordinates; trackRect spans from scrollOffset to
     * scrollOffset + itemHeight.
     */
    private var scrollOffset: Float = 0.0f
    /**
     * Track height from FavoritesLayout for the current section count.
     */
    private var itemHeight: Float = 0.0f
    /**
     * How far the handle and the labels nearest the finger are pushed sideways away from the
     * track; clamped in updateHandlePosition.
     */
    private var handleOffset: Float = 0.0f
    internal var animatedValue: Float = 0.0f
    private var lastTapTime = 0L
    private var downX: Float = 0.0f
    private var downY: Float = 0.0f
    private var touchX: Float = 0.0f
    private var touchY: Float = 0.0f
    /**
     * Set from the first argument of onLayout, the view's width, and used as the horizontal extent
     * when placing the track and measuring distances from the edges.
     */
    private var viewHeight: Float = 0.0f
    private var sectionHeight: Float = 0.0f
    private var currentSectionText: String? = null
    private var textY: Float = 0.0f
    private var sectionTextOffset: Float = 0.0f
    private var sectionProgress: Float = 0.0f
    private var sectionCount: Int = 0
    private var currentSection: ScrollSection? = null
    internal var isDragging: Boolean = false
    internal var isShowing: Boolean = false
    private var isRecyclerScrolling: Boolean = false
    /**
     * Null until the first updateVisibility call, so that first call always drives the fade
     * animator.
     */
    private var wasVisible: Boolean? = null
    /**
     * True when the drag began near the start-side edge; the handle then stays at pressedOffset
     * instead of following the finger sideways.
     */
    private var isReversed: Boolean = false
    internal var animationProgress: Float = 0.0f
    /**
     * handleOffset as a fraction of viewHeight; it widens the bounce falloff, and zero turns the
     * label displacement off.
     */
    private var fadeFactor: Float = 0.0f
    private var handleX: Float = 0.0f
    /**
     * Favorites height from the last layout change, used as the pixel offset when jumping the list
     * to a section.
     */
    private var sectionPosition: Int = 0
    private var sectionIcon: Drawable? = null
    private var iconOffsetY: Float = 0.0f
    private var iconOffsetX: Float = 0.0f
    private var trackLeft: Float = 0.0f

    /**
     * Posts the throttle reset and the end-of-drag notification on the looper of the constructing
     * thread.
     */
    private val handler: Handler

    /**
     * Visible means a drag or list scroll is in progress and there is at least one section. Only a
     * change of that answer touches fadeAnimator: becoming visible starts it, or reverses it if it
     * is still fading out, and becoming hidden reverses it back toward 0.
     */
    private fun updateVisibility() {
        val isVisible = (isDragging || isRecyclerScrolling) && sections.isNotEmpty()
        if (wasVisible == null || wasVisible != isVisible) {
            wasVisible = isVisible

            if (isVisible) {
                if (fadeAnimator.isRunning) {
                    fadeAnimator.reverse()
                } else {
                    fadeAnimator.start()
                }
            } else {
                fadeAnimator.reverse()
            }
        }
    }

    // Falloff of a label's sideways displacement by its distance from the touch point.
    private fun computeBounceOffset(progress: Float): Float {
        // No displacement is given without a handle offset, or when neither the press animation
        // nor a drag is active; the zero check also keeps the 1 / fadeFactor below from dividing
        // by zero.
        if (fadeFactor == 0.0f || !isShowing && !isDragging) {
            return 0.0f
        }

        // A bell-shaped curve with base 2 that is 1 at zero distance. With fadeFactor 0.5, a
        // distance of 0.25 gives 2^-0.5 ≈ 0.71. A larger fadeFactor, from dragging further from
        // the track, spreads the displacement over more labels.
        val bounce = 2.0.pow((-4 * progress * progress).toDouble() * (1 / fadeFactor)).toFloat()

        // Negated in RTL so that onDraw moves labels rightward, away from a track on the left
        // edge.
        val rtlBounce = if (ViewUtil.isRtl()) -bounce else bounce

        // While the press animator runs, the displacement grows or shrinks with its progress.
        return if (isShowing) rtlBounce * animationProgress else rtlBounce
    }

    /**
     * Keeps the handle's shown item in step with the selection; null clears it.
     */
    private fun setSelectedSection(section: SectionedItemList.Section?) {
        selectedSection = section
        handle.setCurrentSection(section?.item)
    }

    /**
     * Outside a reversed drag, the offset is the finger's distance from the track's side plus
     * pressedOffset, capped so the handle stays inside the view. Example in LTR: viewHeight 1080,
     * touchX 780 and pressedOffset 40 give 340, and fadeFactor becomes 340 / 1080 ≈ 0.31.
     */
    private fun updateHandlePosition() {
        val maxHandlePosition: Float
        val calculatedPosition: Float

        if (isReversed) {
            calculatedPosition = pressedOffset
            maxHandlePosition = pressedOffset
        } else {
            maxHandlePosition = (viewHeight - scrollbarRadius) - handleMargin - handleDiameter - handleMargin

            calculatedPosition = if (ViewUtil.isRtl()) {
                touchX
            } else {
                viewHeight - touchX
            } + pressedOffset
        }

        // In the reversed case both the cap and the computed value are pressedOffset, so the
        // handle stays at that fixed offset.
        val finalPosition = calculatedPosition.coerceAtMost(maxHandlePosition).coerceAtLeast(0.0f)
        handleOffset = finalPosition
        fadeFactor = finalPosition / viewHeight
    }

    /**
     * Sends the current selection to the presenter, only while dragging, and opens a throttle
     * window; with no selection the throttle just goes back to IDLE.
     */
    internal fun postScrollUpdate() {
        val currentSection: SectionedItemList.Section? = selectedSection

        if (currentSection == null) {
            scrollState = ScrollState.IDLE
            return
        }

        if (isDragging) {
            presenter.onItemBound(this, currentSection)
        }

        // resetRunnable closes the window after SCROLL_RESET_INTERVAL_MS.
        handler.postDelayed(resetRunnable, SCROLL_RESET_INTERVAL_MS)
    }

    /**
     * At the end of a window, a change that arrived during it (BLOCKED_SCROLL) is sent now and
     * opens a new window; otherwise the throttle goes idle. Example: with section changes at 0, 20
     * and 40 ms, the first is sent at 0 and the one from 40 ms is sent at 64.
     */
    private val resetRunnable =
        Runnable {
            if (scrollState == ScrollState.BLOCKED_SCROLL) {
                scrollState = ScrollState.SCROLLED
                postScrollUpdate()
            } else {
                scrollState = ScrollState.IDLE
            }
        }

    private val textPaint: Paint
    private val textHeight: Float

    init {
        scrollbarWidth = resources.getDimension(R.dimen.scrollbar_width)
        scrollbarRadius = scrollbarWidth / 2.0f
        leftEdgeThreshold = resources.getDimension(R.dimen.tile_horizontalMargin)
        edgeThreshold = resources.getDimension(R.dimen.tile_horizontalMargin_end_combined)
        pressedOffset = resources.getDimension(R.dimen.scrollbar_pressed_offset)
        // A third of the system double-tap slop: the second DOWN of a double tap must land this
        // close to the first.
        tapSlop = ViewConfiguration.get(view.context).scaledDoubleTapSlop * 0.33f
        handleMargin = resources.getDimension(R.dimen.scrollbar_handle_margin)
        handleDiameter = resources.getDimension(R.dimen.scrollbar_handle_diameter)
        handleRadius = handleDiameter / 2.0f
        textSize = resources.getDimensionPixelSize(R.dimen.primary_text_size).toFloat()

        fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            duration =
                resources
                    .getInteger(R.integer.scrollbar_animation_time_press)
                    .toLong()
            addUpdateListener(FractionUpdateListener(this, this@ScrollbarController))
        }

        // The onDraw check reads isShowing, which is true only while this animation runs, so
        // labels keep being drawn until it finishes.
        pressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            duration =
                resources
                    .getInteger(R.integer.scrollbar_animation_time_press)
                    .toLong()
            addUpdateListener(FractionResetUpdater(this, this@ScrollbarController))
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isShowing = false
                    view.invalidate()
                }

                override fun onAnimationStart(animation: Animator) {
                    isShowing = true
                }
            })
        }
        // Looper.myLooper() is null on a thread without a looper, so construction fails on such a
        // thread.
        handler = Handler(Looper.myLooper()!!)
        val paint =
            Paint().apply {
                this.color = view.textColorOnWallpaper
                isAntiAlias = true
                setTextSize(this@ScrollbarController.textSize)
            }
        textPaint = Paint(paint)
        textPaint.typeface = controller.editor.typefaces.getTypeface(true, false)
        // Four thirds of the width of "M"; used as the side of each icon square and to centre
        // icons in their rows.
        textHeight = textPaint.measureText("M") * 1.3333334f
        val shadowColor = view.textShadowColorOnWallpaper
        // A shadow is added only when the wallpaper shadow colour is not fully transparent.
        if (Color.alpha(shadowColor) > 0) {
            textPaint.setShadowLayer(
                resources.getInteger(R.integer.shadow_radius).toFloat(),
                0.0f,
                resources.getInteger(R.integer.shadow_dy).toFloat(),
                shadowColor
            )
        }
    }

    /**
     * Maps a y coordinate to a row of the track, clamping positions above and below it to the
     * first and last rows; it returns -1 only when there are no sections. Example: top 200, height
     * 1000, 10 sections and y 455 give 255 / 100 = 2.
     */
    private fun getSectionIndex(y: Float): Int {
        val sectionCount = sections.size
        if (sectionCount == 0) {
            return -1
        }

        val top = trackRect.top
        if (y < top) {
            return 0
        }

        if (y >= top + trackRect.height()) {
            return sectionCount - 1
        }

        return ((y - trackRect.top) / (trackRect.height() / sectionCount)).toInt()
    }

    /**
     * Places the handle beside the track's centre line, pushed toward the list by handleOffset
     * (left in LTR, right in RTL), and centres it vertically on the finger.
     */
    private fun updateHandleLayout() {
        val handleX: Float

        if (ViewUtil.isRtl()) {
            handleX = trackLeft + trackRect.width() / 2.0f + handleOffset + handleMargin
        } else {
            handleX = trackLeft + (trackRect.width() / 2.0f) - handleOffset - handleMargin - handleDiameter
        }

        handle.x = handleX
        handle.y = touchY - handleRadius
        handle.invalidate()
    }

    /**
     * While dragging, slides the track just far enough to keep the finger inside it, clamped to
     * minScrollValue at the top and maxScrollValue at the bottom, and blended from targetOffset by
     * animationProgress. Example: targetOffset 300, touchY 150, minScrollValue 200 and progress
     * 0.5 give 250.
     */
    internal fun animateScrollOffset(invalidate: Boolean) {
        if (isDragging) {
            if (touchY < scrollOffset) {
                val calculatedOffset = touchY.coerceAtLeast(minScrollValue)

                scrollOffset =
                    targetOffset * (1.0f - animationProgress) + calculatedOffset * animationProgress
                updateLabelLayout(invalidate)
                return
            } else {
                if (touchY > scrollOffset + itemHeight) {
                    val calculatedOffset = touchY.coerceAtMost(maxScrollValue) - itemHeight

                    scrollOffset =
                        targetOffset * (1.0f - animationProgress) + calculatedOffset * animationProgress
                    updateLabelLayout(invalidate)
                    return
                }
                // When the finger is already inside the track, nothing moves and nothing is
                // redrawn.
                return
            }
        } else {
            // When not dragging, the offset blends toward targetOffset as the progress falls, so
            // the track returns to rest while the press animation reverses.
            scrollOffset =
                targetOffset * (1.0f - animationProgress) + scrollOffset * animationProgress

            updateLabelLayout(invalidate)
        }
    }

    /**
     * Rebuilds trackRect at the right edge in LTR or at x 0 in RTL, along with the per-row metrics
     * onDraw uses. Example: itemHeight 1000 with 20 sections gives 50 px rows, and a 40 px text
     * line is then inset 5 px from the top of its row.
     */
    private fun updateLabelLayout(invalidate: Boolean) {
        if (sections.isNotEmpty()) {
            val trackLeft: Float
            val trackRight: Float

            if (ViewUtil.isRtl()) {
                trackLeft = 0.0f
                trackRight = scrollbarWidth
            } else {
                trackLeft = viewHeight - scrollbarWidth
                trackRight = viewHeight
            }

            trackRect =
                RectF(
                    trackLeft,
                    scrollOffset,
                    trackRight,
                    scrollOffset + itemHeight,
                )

            sectionHeight = trackRect.height() / sections.size
            // Vertical inset that centres one line of text within a row.
            sectionTextOffset = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2
            iconOffsetY = (sectionHeight - textHeight) / 2.0f
            iconOffsetX = (scrollbarWidth - textHeight) / 2.0f
            this.trackLeft = trackRect.left
        }

        if (invalidate) {
            view.invalidate()
        }
    }

    /**
     * Pulls the track's bounds from FavoritesLayout: the vertical limits, the bottom gesture strip
     * and the 36 dp side margins used for corner touches, the track height for this section count,
     * and its resting top.
     */
    private fun refreshLayout() {
        if (sections.isNotEmpty()) {
            val layout = controller.favoritesLayout

            minScrollValue = layout.contentTop.toFloat()
            maxScrollValue = layout.availableHeight.toFloat()
            touchAreaTop = (layout.screenHeight - layout.gestureBottomInset).toFloat()
            touchAreaLeft = 36 * layout.density
            touchAreaRight = viewHeight - touchAreaLeft

            val sectionOffset =
                layout
                    .computeScrollbarSectionOffset(sections.size)
                    .toFloat()
            itemHeight = sectionOffset

            val offset =
                layout
                    .computeColumnX(
                        minScrollValue.toInt(),
                        maxScrollValue.toInt(),
                        sectionOffset.toInt()
                    ).toFloat()

            targetOffset = offset
            // During a drag the track keeps its current position so it does not jump under the
            // finger; only the target changes.
            if (!isDragging) {
                scrollOffset = offset
            }
            updateLabelLayout(true)
        } else {
            // With no sections it only redraws, and onDraw then draws nothing.
            view.invalidate()
        }
    }

    /**
     * Asks the list to recompute its item decoration offsets and lay out again.
     */
    fun invalidateRecycler() {
        recyclerView.invalidateItemDecorations()
    }

    /**
     * Passes both ints on to handle.setHandleColor; applyColors calls this with its two colours.
     */
    fun onSizeChanged(
        width: Int,
        height: Int
    ) {
        handle.setHandleColor(width, height)
    }

    /** The view's size changed: lays the track out for the new width. */
    fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        onLayout(width, height, oldWidth, oldHeight)
    }

    /** The theme's colors: the handle is tinted with [foreground], its label drawn in [background]. */
    fun applyColors(foreground: Int, background: Int) = onSizeChanged(foreground, background)

    /** The sections of the list now shown. */
    fun setItems(sections: List<SectionedItemList.Section>) = setSections(sections)

    /** Whether the scrollbar is shown on the current screen (the presenter's visibility). */
    fun setDragging(visible: Boolean) {
        // the view holds the list too: only the scrollbar goes (it takes no touches, so it never shows)
        view.scrollbarEnabled = visible
    }

    /** A touch on the scrollbar's view; true when the scrollbar took it. */
    fun handleTouch(event: MotionEvent): Boolean = onTouchEvent(event)

    /**
     * Smoothly scrolls the list to its first item; does nothing without a layout manager.
     */
    fun scrollToStart() {
        val lm = recyclerView.layoutManager ?: return
        lm.smoothScrollToPosition(recyclerView, null, 0)
    }

    /**
     * Does nothing unless a drag is active. With true, the press animator plays backwards so the
     * handle, labels and track ease back. With false they snap: handleOffset and fadeFactor go to
     * zero, which turns the label displacement off, and the track returns to targetOffset.
     */
    fun endDrag(skipPressAnimation: Boolean) {
        if (!isDragging) {
            return
        }

        scrollState = ScrollState.IDLE
        if (skipPressAnimation) {
            pressAnimator.reverse()
        } else {
            handleOffset = 0.0f
            fadeFactor = 0.0f
            scrollOffset = targetOffset
            updateLabelLayout(true)
        }
        // With the selection cleared, a pending throttle reset ends in IDLE without calling the
        // presenter.
        lastSectionIndex = -1
        setSelectedSection(null)
        isDragging = false

        updateVisibility()

        // Deferred so that a drag starting again before it runs skips the notification; otherwise
        // grid animation is re-enabled and the presenter is told the drag ended, with the index
        // already reset to -1.
        handler.post(
            object : Runnable {
                override fun run() {
                    if (!isDragging) {
                        homeGridController.setAnimationEnabled(true)
                        presenter.handleScroll(this@ScrollbarController, false, lastSectionIndex)
                    }
                }
            }
        )
    }

    /**
     * True when x is within leftEdgeThreshold of the left edge.
     */
    fun isNearLeftEdge(touchX: Float): Boolean = touchX <= leftEdgeThreshold

    /**
     * Returns true only while a drag is active, or when a DOWN is taken as a double tap or lands
     * in a bottom corner; UP and CANCEL always end the drag and return false.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action

        // DOWN and MOVE fall through to the code below; every other action is handled here.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
        } else {
            if (action == MotionEvent.ACTION_UP) {
                endDrag(true)
                return false
            }

            if (action != MotionEvent.ACTION_CANCEL) {
                return false
            }
            endDrag(true)
            return false
        }

        // With no sections, DOWN and MOVE are ignored, so no drag can start.
        if (sections.isEmpty()) {
            return false
        }

        if (action == MotionEvent.ACTION_DOWN) {
            val eventTime = event.eventTime
            // Two DOWNs within 300 ms and within tapSlop of each other count as a double tap, but
            // only when the lock screen option is on.
            if (eventTime - lastTapTime <= 300 &&
                abs(event.x - downX) <= tapSlop &&
                abs(event.y - downY) <= tapSlop &&
                controller.lockScreen.isLockScreenEnabled
            ) {
                controller.modelManager.onDoubleTap()
                return true
            }
            lastTapTime = eventTime
            downX = event.x
            downY = event.y

            // A DOWN in the bottom gesture strip within 36 dp of either side is taken but starts
            // no drag; later MOVEs then only move the handle.
            if (event.y > touchAreaTop && (event.x < touchAreaLeft || event.x > touchAreaRight)) {
                return true
            }
            // isNearRightEdge is given the x coordinate here, mirroring isNearLeftEdge for RTL.
            isReversed = if (ViewUtil.isRtl()) isNearRightEdge(event.x) else isNearLeftEdge(event.x)
            isDragging = true

            updateVisibility()

            // Grid animation stays off for the whole drag; the runnable posted by endDrag turns it
            // back on.
            homeGridController.setAnimationEnabled(false)
            presenter.handleScroll(this, true, lastSectionIndex)
            touchY = event.y

            // If the press animation is still playing out from the last release, it is reversed
            // back in rather than restarted.
            if (!pressAnimator.isRunning) {
                pressAnimator.start()
            } else {
                pressAnimator.reverse()
            }
        }

        touchX = event.x
        touchY = event.y
        if (isDragging) {
            updateHandlePosition()
            animateScrollOffset(true)

            val sectionIndex = getSectionIndex(event.y)
            if (lastSectionIndex != sectionIndex) {
                lastSectionIndex = sectionIndex
                setSelectedSection(sections[lastSectionIndex])

                // Throttle: IDLE sends the change now and opens a window, SCROLLED marks the
                // change as waiting, and under BLOCKED_SCROLL the newer selection simply replaces
                // the waiting one.
                val state = scrollState
                if (state == ScrollState.IDLE) {
                    scrollState = ScrollState.SCROLLED
                    postScrollUpdate()
                } else if (state == ScrollState.SCROLLED) {
                    scrollState = ScrollState.BLOCKED_SCROLL
                }
            }
            updateHandleLayout()
            return true
        }
        // When not dragging, as after a corner DOWN, only the handle follows and the event is not
        // taken.
        updateHandleLayout()
        return false
    }

    /**
     * True when the given coordinate is within edgeThreshold of viewHeight; onTouchEvent passes
     * the x coordinate.
     */
    fun isNearRightEdge(touchY: Float): Boolean = touchY >= viewHeight - edgeThreshold

    /**
     * Acts only with a LinearLayoutManager; the target position lands sectionPosition pixels below
     * the list's top.
     */
    fun scrollToSection(position: Int) {
        val lm = recyclerView.layoutManager ?: return
        (lm as? LinearLayoutManager)?.scrollToPositionWithOffset(position, sectionPosition)
    }

    /**
     * Replaces the sections, lays the track out again and rechecks visibility, so an empty list
     * hides the scrollbar.
     */
    fun setSections(sections: List<SectionedItemList.Section>) {
        this.sections = sections
        refreshLayout()
        updateVisibility()
    }

    /**
     * Same as scrollToSection, using the section's index as the adapter position.
     */
    fun scrollToItem(section: SectionedItemList.Section) {
        val lm = recyclerView.layoutManager ?: return
        (lm as? LinearLayoutManager)?.scrollToPositionWithOffset(section.index, sectionPosition)
    }

    /**
     * Draws nothing unless a drag, a list scroll, the press animation or the fade is in progress.
     * Each label's x comes from animatedValue, running from just outside the track at 0 to centred
     * in it at 1. The label is then pushed sideways by the bounce for its distance from the
     * finger.
     */
    fun onDraw(canvas: Canvas) {
        if (!isDragging &&
            !isRecyclerScrolling &&
            !isShowing &&
            !fadeAnimator.isRunning
        ) {
            return
        }

        sectionCount = sections.size
        if (sectionCount == 0) {
            return
        }

        var sectionIndex = 0
        while (sectionIndex < sectionCount) {
            val nextSectionIndex = sectionIndex + 1
            // Fraction of the track from its top down to this row's bottom edge; compared with the
            // finger's fraction below.
            sectionProgress = nextSectionIndex.toFloat() / sectionCount
            currentSection = sections[sectionIndex].item

            when (val section = currentSection) {
                is AlphabeticSection -> {
                    val sectionText = section.letter
                    currentSectionText = sectionText
                    val textWidth = textPaint.measureText(sectionText)
                    val centeredX =
                        trackLeft + (scrollbarWidth + ((scrollbarWidth - textWidth) / 2.0f - scrollbarWidth) * animatedValue)
                    val progress = sectionProgress
                    // Finger position as a fraction of the track, shifted by half a row. Example:
                    // top 0, height 1000, 10 rows and touchY 250 give 0.3, which equals row 2's
                    // progress, so row 2 gets the full handleOffset displacement.
                    val touchProgress =
                        (touchY - trackRect.top + (sectionHeight / 2)) / trackRect.height()
                    val bounceOffset = computeBounceOffset(progress - touchProgress)
                    val labelX = centeredX - bounceOffset * handleOffset
                    handleX = labelX
                    // Baseline is the row top plus the centring inset, minus the ascent, which is
                    // negative.
                    textY = trackRect.top + (sectionHeight * sectionIndex) + sectionTextOffset - textPaint.ascent()

                    canvas.drawText(currentSectionText!!, handleX, textY, textPaint)
                }

                is IconScrollSection -> {
                    sectionIcon = (sections[sectionIndex].item as IconScrollSection)
                        .getTintedIconForWallpaper(view.context, view.isOnWallpaperDark)
                    val baseX =
                        trackLeft + (scrollbarWidth + (iconOffsetX - scrollbarWidth) * animatedValue)
                    val progress = sectionProgress
                    val touchProgress =
                        (touchY - trackRect.top + (sectionHeight / 2)) / trackRect.height()
                    val bounceOffset = computeBounceOffset(progress - touchProgress)
                    handleX = baseX - bounceOffset * handleOffset
                    textY = trackRect.top + (sectionHeight * sectionIndex) + iconOffsetY
                    // Each icon is drawn as a square with sides of textHeight at the displaced
                    // position.
                    sectionIcon!!.setBounds(handleX.toInt(), textY.toInt(), (handleX + textHeight).toInt(), (textY + textHeight).toInt())
                    sectionIcon!!.draw(canvas)
                }

                else -> throw SwitchCaseException(currentSection!!.describe())
            }
            sectionIndex = nextSectionIndex
        }
    }

    /**
     * Keeps the jump offset equal to the favorites height and derives the track bounds again,
     * since they come from the same layout.
     */
    override fun onLayoutChanged(layout: FavoritesLayout) {
        sectionPosition = layout.getFavoritesHeight()
        refreshLayout()
    }

    /**
     * Only the first argument is used; it becomes viewHeight.
     */
    fun onLayout(
        newWidth: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        viewHeight = newWidth.toFloat()
        refreshLayout()
    }

    /**
     * Only a change of state updates visibility and redraws.
     */
    fun setRecyclerScrolling(scrolling: Boolean) {
        if (isRecyclerScrolling != scrolling) {
            isRecyclerScrolling = scrolling
            updateVisibility()

            view.invalidate()
        }
    }
}
