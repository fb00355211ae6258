package app.launcher

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.view.WindowInsets
import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags

class FavoritesLayout(private val context: Context, private val preferences: SharedPreferences) {

    private val listeners = ArrayList<LayoutListener>()

    val density = getDensity(context)

    val scaledDensity = getScaledDensity(context)

    private var windowInsets: WindowInsets? = null

    val contentTop
        get() = actionBarHeight + systemWindowTop

    val systemWindowTop
        get() = windowInsets?.systemWindowInsetTop ?: 0

    val systemWindowBottom
        get() = windowInsets?.systemWindowInsetBottom ?: 0

    val availableHeight
        get() = screenHeight - systemWindowBottom

    val gestureTopInset
        get() = if (SdkVersionFlags.isAtLeastAndroid10) {
            windowInsets?.systemGestureInsets?.top ?: 0
        } else {
            0
        }

    val gestureBottomInset
        get() = if (SdkVersionFlags.isAtLeastAndroid10) {
            windowInsets?.systemGestureInsets?.bottom ?: 0
        } else {
            0
        }

    private var bottomPadding = 0

    var screenHeight = 0
        private set

    var actionBarHeight = 0
        private set

    var favoritesHeight = 0
        private set

    var cellHeight = 0

    var favoritesTopPadding = 0

    init {
        context.resources.getDimensionPixelSize(R.dimen.toolbar_box_margin_vertical)
    }

    val contentHeight
        get() = screenHeight - systemWindowTop - systemWindowBottom

    private fun computeFavoritesHeight(): Int {
        // Half of what remains after 500 dp, plus 20% of the content height; e.g. 2000 px of
        // content at density 2 gives (2000 - 1000 + 400) / 2 = 700 px. The result is never below
        // the action bar height.
        val raw = (contentHeight - (500 * density) + contentHeight * 0.2f) / 2.0f
        return MathUtils.max(DimenUtils.round(raw), actionBarHeight)
    }

    private fun readActionBarHeight(): Int {
        return context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize)).let {
            // A theme without actionBarSize yields 0. The typed array is recycled once read.
            val result = it.getDimension(0, 0f).toInt()
            it.recycle()
            return@let result
        }
    }

    private fun computeAvailableheight(): Int {
        return contentHeight - actionBarHeight
    }

    private fun computeIconPadding(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.bottom_padding)
    }

    // Stores the insets and returns true only when they differ from the current ones
    fun applyWindowInsets(windowInsets: WindowInsets): Boolean {
        // From Pie on, the whole insets are compared, so gesture insets count. Earlier only the
        // top and bottom system window insets count. The first call always stores, since the
        // stored insets are null.
        if (SdkVersionFlags.isAtLeastPie) {
            if (windowInsets == this.windowInsets) {
                return false
            }
        } else {
            if (windowInsets.systemWindowInsetTop == this.windowInsets?.systemWindowInsetTop
                            && windowInsets.systemWindowInsetBottom == this.windowInsets?.systemWindowInsetBottom) {
                return false
            }
        }
        this.windowInsets = windowInsets
        return true
    }

    fun computeClampedHeight(): Int {
        val value = computeAvailableheight()
        // Bounds are 80 dp and 500 dp in pixels, e.g. 160 and 1000 px at density 2.
        return MathUtils.clamp(value, (80 * density).toInt(), (500 * density).toInt())
    }

    fun computeScrollbarSectionOffset(sectionIndex: Int): Int {
        val base = MathUtils.max(contentHeight - actionBarHeight, 0)
        val sectionSize = context.resources.getDimension(R.dimen.scrollbar_section_size) * sectionIndex
        // The offset grows by one section size per index but stays between half the space below
        // the action bar and all of it.
        return MathUtils.clamp(sectionSize.toInt(), (base / 2.0f).toInt(), base)
    }

    fun computeWidgetPadding(): Int {
        return 2 * context.resources.getDimensionPixelSize(R.dimen.widget_padding)
    }

    fun computeWidgetInitialSize(height: Int): Int {
        val minInitialResizedHeight = context.resources.getDimensionPixelSize(R.dimen.widget_virtual_cell_height)
        return if (height > minInitialResizedHeight) {
            // Heights above one virtual cell are raised to at least two cells. Smaller heights are
            // raised to the minimum initial height.
            MathUtils.max(height, minInitialResizedHeight * 2)
        } else {
            MathUtils.max(height, context.resources.getDimensionPixelSize(R.dimen.widget_min_initial_height))
        }
    }

    fun getScaledMinSize(providerInfo: AppWidgetProviderInfo): Point {
        return Point((providerInfo.minWidth * density).toInt(), (density * providerInfo.minHeight).toInt())
    }

    fun computeToolbarHeight(): Int {
        return readActionBarHeight() + context.resources.getDimension(R.dimen.toolbar_padding_size).toInt()
    }

    fun computeEnlargedCellHeight(): Int {
        return (favoritesHeight * 1.1f).toInt()
    }

    fun computeMaxFavoritesTopPadding(): Int {
        return MathUtils.clamp(favoritesHeight,
                context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_min),
                context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_max))
    }

    fun computeBottomOffset(): Int {
        // The navigation bar inset or the gesture inset, whichever is larger.
        return Math.max(systemWindowBottom, gestureBottomInset)
    }

    fun computeCellY(cellY: Int, scaledSize: Int): Int {
        val minTop = systemWindowTop + actionBarHeight
        val maxBottom = screenHeight - systemWindowBottom
        val minTopPadding = MathUtils.max(systemWindowTop + favoritesHeight, minTop)
        // Centers the item on cellY. If that puts it above the favorites area, the top moves down
        // to the favorites bottom or cellY, whichever is higher, but never above the action bar.
        var result = cellY - (scaledSize / 2f).toInt()
        if (result < minTopPadding) {
            result = MathUtils.max(MathUtils.min(minTopPadding, cellY), minTop)
        }
        // An item overflowing the bottom is shifted up, but the action bar limit wins when both
        // cannot hold.
        return if (result + scaledSize > maxBottom) {
            MathUtils.max(maxBottom - scaledSize, minTop)
        } else {
            result
        }
    }

    fun addListener(listener: LayoutListener, immediate: Boolean) {
        listeners += listener
        if (immediate) {
            listener.onLayoutChanged(this)
        }
    }

    fun removeListener(listener: LayoutListener) {
        listeners -= listener
    }

    fun onScreenSizeChanged(height: Int) {
        // The order matters. contentHeight needs screenHeight, favoritesHeight needs
        // actionBarHeight, and the top padding needs favoritesHeight.
        screenHeight = height
        actionBarHeight = readActionBarHeight()
        favoritesHeight = computeFavoritesHeight()
        bottomPadding = computeIconPadding()
        // The saved value is a fraction of the default padding, so it scales with the screen.
        // Without a saved value the default padding is used.
        favoritesTopPadding = clampFavoritesTopPadding(DimenUtils.round(
                computeMaxFavoritesTopPadding() * preferences.getFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", 1.0f)))
        // The list is copied so listeners may add or remove themselves while being notified.
        for (listener in ArrayList(listeners)) {
            listener.onLayoutChanged(this)
        }
    }

    /** Takes the window insets (the home activity's name); true when they changed. */
    fun applyInsets(windowInsets: WindowInsets): Boolean = applyWindowInsets(windowInsets)

    fun topInset(): Int = systemWindowTop

    fun bottomInset(): Int = systemWindowBottom

    fun density(): Float = density

    /** The top scrim covers at most the status bar and the action bar. */
    fun maxTopScrimHeight(): Int = contentTop

    /** The bottom scrim covers at most the navigation area and the toolbar. */
    fun maxBottomScrimHeight(): Int = computeBottomOffset() + computeToolbarHeight()

    /** The height of the home activity's root view: the screen height the layout is computed for. */
    fun setRootHeight(height: Int) = onScreenSizeChanged(height)

    /** The height of the favorites cell (clock and agenda) as laid out. */
    fun setCellSize(size: Int) {
        cellHeight = size
    }

    @JvmName("favoritesHeightPx")
    fun getFavoritesHeight(): Int = favoritesHeight

    /** Pixels per dp of widget sizes. */
    fun getScale(): Float = density

    /** The top of a track of [trackHeight] centered between [top] and [bottom]. */
    fun computeColumnX(top: Int, bottom: Int, trackHeight: Int): Int = top + MathUtils.max(0, bottom - top - trackHeight) / 2

    fun saveFavoritesTopPadding() {
        // E.g. a padding of 150 px with a default of 300 px is saved as 0.5.
        val percentage = favoritesTopPadding / computeMaxFavoritesTopPadding().toFloat()
        val editor = preferences.edit()
        editor.putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", percentage)
        editor.apply()
    }

    fun computeBannerY(topPadding: Int, maxPadding: Int, height: Int): Int {
        return if (FeatureFlags.flags.isEnabled) {
            favoritesHeight + systemWindowTop
        } else {
            // Centered between the enlarged favorites area and the bottom padding
            val value = MathUtils.max((computeEnlargedCellHeight() + (screenHeight - bottomPadding - height)) / 2, topPadding)
            // Past maxPadding the banner moves up, but topPadding wins when both cannot hold.
            if (value + height > maxPadding) {
                MathUtils.max(topPadding, maxPadding - height)
            } else {
                value
            }
        }
    }

    fun clampFavoritesTopPadding(newTopPadding: Int): Int {
        // The upper bound also keeps the padding within the space between the status bar and the
        // bottom offset. The lower bound is capped by it, so the range is never inverted.
        val max = MathUtils.min(context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_max), screenHeight - computeBottomOffset() - systemWindowTop)
        return MathUtils.clamp(newTopPadding, MathUtils.min(context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_min), max), max)
    }

    // The resize dialog's names: its padding handle sets the favorites' top padding, its widget handle
    // the home widget's height.

    /** The bottom inset (navigation bar) of the window. */
    val bottomInset: Int
        get() = systemWindowBottom

    /** The horizontal padding around a widget in its row (both sides). */
    val horizontalPadding: Int
        get() = computeWidgetPadding()

    /** The gap between the favorites' top padding and the home widget (the widget row's top padding). */
    val topPadding: Int
        get() = context.resources.getDimensionPixelOffset(R.dimen.widget_padding)

    /** The top padding now: where the padding handle starts. */
    val maxDragY: Int
        get() = favoritesTopPadding

    /** The default top padding: where the padding handle's reset button puts it. */
    val maxPosition: Int
        get() = clampFavoritesTopPadding(computeMaxFavoritesTopPadding())

    /** The smallest top padding the handle can set. */
    val minDragPosition: Int
        get() = clampFavoritesTopPadding(0)

    /** The top padding the padding handle sets when dragged to [y]. */
    fun maxDragYFor(y: Int): Int = clampFavoritesTopPadding(y)

    /** The height the home widget takes when reset, for a widget of [minHeight] pixels. */
    fun horizontalResizable(minHeight: Int): Int = computeWidgetInitialSize(minHeight)

    /** Sets the top padding while the padding handle is dragged (saved by [markNeedsRefresh]). */
    @JvmName("applyFavoritesTopPadding")
    fun setFavoritesTopPadding(top: Int) {
        // Neither saved nor sent to listeners here. Both happen in markNeedsRefresh.
        favoritesTopPadding = top
    }

    /** The top padding was changed: saves it and lays the listeners out again. */
    fun markNeedsRefresh() {
        saveFavoritesTopPadding()
        for (listener in ArrayList(listeners)) {
            listener.onLayoutChanged(this)
        }
    }

    companion object {

        fun getScaledDensity(context: Context): Float {
            return context.resources.displayMetrics.scaledDensity
        }

        fun getDensity(context: Context): Float {
            return context.resources.displayMetrics.density
        }
    }

    interface LayoutListener {

        fun onLayoutChanged(controller: FavoritesLayout)
    }
}
