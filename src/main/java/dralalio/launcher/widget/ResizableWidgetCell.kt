/*
 * Holds one home-screen widget as a launcher item: a width stored as a percentage of the available
 * row width, a pixel height, alignment and flag bits. bind copies a stored WidgetInfo row in,
 * converting its dp height to pixels, and applyProviderInfo takes the resize limits from the
 * widget's provider info. updateWidgetSize turns these into container margins and host-view layout
 * params, and posts the size to the widget on the main looper. The sizeUpToDate field lets
 * updateWidgetSize skip repeated work until a width, height or start-alignment change clears it.
 * applyProviderInfo has to run before updateWidgetSize, or the size check there throws.
 * applyResizeToHost and persistFlags write the size and the flags back through widgetDao.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.loadIcon
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.SwitchCaseException
import app.launcher.EntryKey
import app.launcher.ItemInfo
import app.launcher.ComponentKey
import app.launcher.ListItemBase
import app.launcher.PackageUser
import app.launcher.ScaledDrawable
import app.launcher.AttributeUtils
import app.launcher.ContextColors
import app.launcher.logError
import kotlin.math.max
import kotlin.math.min

class ResizableWidgetCell(coreComponent: CoreComponent,
                           widgetInfo: WidgetInfo) : ItemInfo(
        coreComponent,
        PackageUser(coreComponent, widgetInfo.packageName, widgetInfo.user),
        EntryKey(widgetInfo.id, 1)) {

    private val grid = coreComponent.favoritesLayout

    /**
     * Percentage of the usable row width, not pixels; resizedWidth holds the pixel result of the
     * last updateWidgetSize.
     */
    private var widthPercent = 0
    private var resizedWidth = 0

    // The widget's key in the item model.
    val entryKey: EntryKey
        get() = key

    // The cell as the item the change tracker and the widget table take (WidgetManager's name for it).
    val item: ResizableWidgetCell
        get() = this

    val binding = ComponentKey(container, widgetInfo.className)
    var widgetId = widgetInfo.widgetId
        set(value) {
            field = value
        }

    override val horizontalResizable: Boolean = true
    override val configurable: Boolean = true
    override val autoSizeEnabled: Boolean = true

    // A row of the Widget table.
    override fun isPersistable(): Boolean = true

    var height = 0
        private set
    /**
     * Setting this also raises height to at least baseHeight; for example, a limit of 120 with
     * baseHeight 200 gives height 200.
     */
    private var minResizeHeight = 0
        set(value) {
            field = value
            height = max(value, baseHeight)
        }
    private var baseHeight = 0
    var minHeight = 0
        private set
    private var minResizeWidth = 0
    /**
     * Cleared by every size-affecting setter here and set again only at the end of a full
     * updateWidgetSize pass.
     */
    private var sizeUpToDate = false
    var cellX = 0
    var alignMode = 0
        set(value) {
            field = value
        }
    private var flags = 0
        set(value) {
            field = value
        }
    var intent: Intent? = null
        set(value) {
            field = value
        }

    /**
     * This runs after all the property initializers above it, so widgetId is already set from the
     * same widgetInfo when bind's require checks it.
     */
    init {
        bind(widgetInfo)
    }

    /**
     * Converts the stored dp height to pixels, so 150 dp at density 2 becomes a baseHeight of 300.
     * height itself is set later, by the minResizeHeight setter or by updateBaseHeight.
     */
    fun bind(widgetInfo: WidgetInfo) {
        require(widgetInfo.widgetId == widgetId) { "Widget id doesn't match" }

        widthPercent = widgetInfo.width
        baseHeight = (widgetInfo.height * AttributeUtils.density(context)).toInt()
        flags = widgetInfo.flags
        alignMode = widgetInfo.alignment

        bindItem(
                widgetInfo.id,
                widgetInfo.label,
                widgetInfo.normalizedLabel,
                null,
                0,
                ListItem.sharedInstance,
                0,
                0)
    }

    fun updateWidthPercent(widthPercent: Int) {
        this.widthPercent = widthPercent
        sizeUpToDate = false
    }

    fun updateBaseHeight(baseHeight: Int) {
        this.baseHeight = baseHeight
        height = baseHeight
        sizeUpToDate = false
    }

    fun setFlag(flag: Int, enabled: Boolean) {
        // Clears or sets only the given bits; for example, flags 0b101 with flag 0b100 disabled
        // gives 0b001.
        flags = if (enabled) flag or flags else flag.inv() and flags
    }

    // Checks the lower six flag bits
    fun hasNoLowerFlags(): Boolean = (flags and 0x3f) == 0

    /**
     * Keeps bit 0x40 (start alignment) and every higher bit.
     */
    fun clearLowerFlags() {
        flags = flags and 0x3f.inv()
    }

    // Flag 0x40 aligns the widget to the start instead of centering it
    fun setStartAligned(startAligned: Boolean) {
        sizeUpToDate = false
        flags = if (startAligned) flags or 0x40 else flags and 0x40.inv()
    }

    /**
     * For a mask of several bits, this is true only when all of them are set.
     */
    fun hasFlag(flag: Int): Boolean = (flags and flag) == flag

    override fun createIcon(): Drawable {
        val icon = ScaledDrawable(
                context,
                ContextColors.getDrawable(context, R.drawable.ic_widgets_24dp),
                ContextColors.getColor(context, R.color.white),
                ContextColors.getColor(context, R.color.niagara_mid_blue))
        return app.iconManager.iconSource.loadIcon(icon, 0)
    }

    // The height the widget gets when dragged to [height]: within its resize limits.
    fun dragDelta(height: Int): Int = clampResizeHeight(height)

    fun setBaseHeight(baseHeight: Int) = updateBaseHeight(baseHeight)

    /**
     * The lower bound is 0 until applyProviderInfo runs. After that it has already been held at or
     * below the same maximum dimension, so coerceIn gets a valid range.
     */
    fun clampResizeHeight(height: Int): Int {
        return height.coerceIn(minResizeHeight,
                context.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height))
    }

    fun updateWidgetSize(containerView: View, hostView: AppWidgetHostView, force: Boolean) {
        if (sizeUpToDate && !force) {
            return
        }

        // A zero width means the container has not been laid out yet. This is logged instead of
        // thrown, and because sizeUpToDate stays false, a later call tries again.
        if (containerView.width <= 0) {
            logError(RuntimeException("Root view width is zero. Aborting updating widget size"))
            return
        }

        // This throws if applyProviderInfo has not yet filled in the resize limits, or if height
        // is still 0.
        check(minResizeWidth > 0 && minResizeHeight > 0 && containerView.width > 0 && height > 0) {
            "At least one widget dimension is invalid (<= 0): containerWidth=${containerView.width}, " +
                    "minResizeWidth=$minResizeWidth, minResizeHeight=$minResizeHeight, height=$height"
        }

        val containerViewLayout = containerView.layoutParams as ViewGroup.MarginLayoutParams
        // The container's full width including its current margins, measured before the margins
        // below replace them.
        val containerWidth = containerView.width + containerViewLayout.marginStart + containerViewLayout.marginEnd

        val horizontalMargin = context.resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
        val horizontalMarginEndCombined = context.resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin_end_combined)

        // Negative margins widen the container past its parent's edges. For example, with a margin
        // of 16 and a combined end margin of 40, mode 0 gives (0, -24) and mode 1 gives (-16,
        // -40).
        val (startMargin, endMargin) = when (alignMode) {
            0 -> {
                0 to -(horizontalMarginEndCombined - horizontalMargin)
            }
            1 -> {
                -horizontalMargin to -horizontalMarginEndCombined
            }
            else -> {
                throw SwitchCaseException(alignMode)
            }
        }
        // The margins are written to the container's params, not to hostView's.
        val hostViewLayout = containerView.layoutParams as ViewGroup.MarginLayoutParams

        hostViewLayout.marginStart = startMargin
        hostViewLayout.marginEnd = endMargin
        containerView.layoutParams = hostViewLayout

        // Example: a container width of 1000 in mode 0 with the values above and padding 20 gives
        // 1000 - 0 + 24 - 20 = 1004. At 50 percent that is 502; at 10 percent it is 100, which is
        // raised to min(1004, 300) = 300 when minResizeWidth is 300.
        val hostViewWidth = containerWidth - startMargin - endMargin - grid.horizontalPadding
        val widthLimit = hostViewWidth
        resizedWidth = max((widthPercent / 100f * widthLimit).toInt(), min(widthLimit, minResizeWidth))

        val widgetWidthDp = (resizedWidth / AttributeUtils.density(context)).toInt()
        val widgetHeightDp = (height / AttributeUtils.density(context)).toInt()

        // The widget is told the same dp size as both its minimum and its maximum, with no options
        // bundle.
        Handler(Looper.getMainLooper()).post(SizeUpdateTask(hostView, widgetWidthDp, widgetHeightDp))

        val gravity = if (hasFlag(0x40)) {
            Gravity.START
        } else {
            Gravity.CENTER_HORIZONTAL
        }
        // The pixel size and gravity go on new FrameLayout params that replace any earlier ones.
        hostView.layoutParams = FrameLayout.LayoutParams(resizedWidth, height, gravity)
        sizeUpToDate = true
    }

    /**
     * Stores the percentage and the height converted back to dp, matching the units bind reads.
     */
    suspend fun applyResizeToHost() {
        val widthPercent = this.widthPercent
        val heightDp = (height / AttributeUtils.density(context)).toInt()
        app.database.widgetDao.updateSize(itemId, widthPercent, heightDp)
    }

    fun applyProviderInfo(info: AppWidgetProviderInfo) {
        val res = context.resources
        // Provider limits are raised to the launcher's minimum dimensions, and the height limit is
        // also capped at the maximum. Assigning minResizeHeight also updates height through its
        // setter.
        minResizeWidth = max(info.minResizeWidth, res.getDimensionPixelSize(R.dimen.widget_min_resize_width))
        minResizeHeight = info.minResizeHeight.coerceIn(res.getDimensionPixelSize(R.dimen.widget_min_resize_height),
                res.getDimensionPixelSize(R.dimen.widget_max_resize_height))
        minHeight = info.minHeight
    }

    /**
     * The widget is removed from the host only if the confirmation dialog's positive action runs.
     */
    override fun onItemRemoved(launcher: AppComponent) {
        openRemoveConfirmationDialog(R.string.dialog_remove_widget) { _, _ ->
            launcher.widgetHost.removeWidget(this)
        }
    }

    override fun onOpen(launcher: AppComponent, view: View, listItem: ListItemBase, param: Bundle?) {
        // nothing here
    }

    /**
     * The flag setters above change only memory; this call stores the current bits.
     */
    fun persistFlags() {
        app.database.widgetDao.updateFlags(itemId, flags)
    }

    /**
     * Carries a fixed dp width and height to the host view's size update when the main looper runs
     * it.
     */
    private class SizeUpdateTask(private val view: AppWidgetHostView,
                                 private val width: Int,
                                 private val height: Int) : Runnable {
        override fun run() {
            view.updateAppWidgetSize(null, width, height, width, height)
        }
    }

}
