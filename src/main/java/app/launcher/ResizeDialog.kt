/*
 * Shows a sheet with one or two draggable horizontal handles: one sets the home screen's top
 * padding, and the other, present only when the selected widget is a ResizableWidgetCell, sets
 * that widget's height. Touches on either handle view go to onTouch, which moves the view directly
 * while dragging and, on release, passes the handle's centre and fling velocity to that handle's
 * applyPosition, which clamps, springs the thumb and pushes the result into the layout. The
 * padding handle drives the widget handle through dragTo during a drag and setBottomLimit after
 * it, so the widget handle keeps offsetValue below it. Handles are placed once after the first
 * layout; closing hides both, applies pending changes and removes the container.
 */
package app.launcher

import android.animation.TimeInterpolator
import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import androidx.core.math.MathUtils.clamp
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDismissView
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.InflatingSheet
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.widget.ResizableWidgetCell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max

class ResizeDialog(
  r: DialogHost,
  model: ResizeModel
) : InflatingSheet<ResizeModel>(r, model), ViewTreeObserver.OnGlobalLayoutListener,
    View.OnTouchListener {

  private val dimensions = host.appComponent.favoritesLayout

  private val homeController = host.appComponent.dragController.homeScreen
  /**
   * Pixel height of a handle, read from the material72 dimension; the touch clamp uses it instead
   * of the measured view height.
   */
  private val handleHeight =
    host.appComponent.context.resources.getDimension(R.dimen.material72)
  /**
   * Lowest Y a handle centre may reach; e.g. screenHeight 2000, bottomInset 100 and handleHeight
   * 180 give 2000 - 100 - 90 = 1810.
   */
  private val maxDragY = dimensions.screenHeight - dimensions.bottomInset - (handleHeight / 2f).toInt()
  private val maxDragYf = this.maxDragY.toFloat()
  override val layoutResId: Int get() = R.layout.resize_dialog
  /**
   * Inflated during construction; every findViewById below, including those in the handle classes,
   * reads from it, so it must be declared before them.
   */
  private val container = inflateContent()

  private val closeButton =
    container.findViewById<DialogDismissView>(R.id.dismiss_view)

  init {
    host.appComponent.statusBar.controller.setAction(
      StatusBarAction.SMOOTH_SCROLL_TO_TOP)
    // Initial handle placement waits for layout, because positions are converted to view tops
    // using measured heights.
    container.viewTreeObserver.addOnGlobalLayoutListener(this)
    closeButton.setOnClickListener { dismiss() }
  }

  override fun onContentReady() {
  }

  override fun onClose() {
    super.onClose()
    paddingHandle.hide()
    widgetHandle?.hide()
    // The tracker is recycled here, so no touch may reach onTouch after close.
    velocityTracker.recycle()
  }

  /**
   * Handle positions come from the old layout dimensions, so any layout change closes the sheet.
   */
  override fun onLayoutChanged(layout: FavoritesLayout) {
    dismiss()
  }

  inner class PaddingHandle :
    ResizeHandle(container.findViewById<View>(R.id.resize_handle_padding)) {

    /**
     * Evaluated once at construction; with the clock swapped for a widget, the bound is mapped
     * through maxDragYFor so that room for the widget's minHeight (0 if none) remains.
     */
    override val minPosition = if (homeController.isSwapClockWithWidget) {
      val appWidgetHostView =
        host.appComponent.widgetController.selection.activeItem as? ResizableWidgetCell
      val minWidgetHeight = appWidgetHostView?.minHeight ?: 0
      dimensions.maxDragYFor(dimensions.availableHeight - minWidgetHeight)
    } else {
      dimensions.maxPosition
    }

    override val maxPosition = dimensions.maxDragYFor(dimensions.maxDragY)

    override fun clampPosition(newPos: Int): Int {
      val target = dimensions.maxDragYFor(newPos)
      val maxHeightOffset = widgetHandle?.maxHeightOffset() ?: 0
      // The upper bound leaves room for the widget handle's offset below this one; e.g. maxDragY
      // 1810 and offset 600 allow at most 1210, and max() keeps the bound from falling below
      // minDragPosition.
      return clamp(
        target,
        if (homeController.isSwapClockWithWidget) 0 else dimensions.minDragPosition,
        max(this@ResizeDialog.maxDragY - maxHeightOffset, dimensions.minDragPosition)
      )
    }

    override fun hide() {
      super.hide()

      // maxPosition is where onGlobalLayout put the handle, so the clock is rebuilt and the layout
      // marked for refresh only if the user moved it.
      if (maxPosition != getCurrentPosition()) {
        with(homeController) {
          rebuildClockHsi()
        }

        dimensions.markNeedsRefresh()
      }
    }

    override fun applyPosition(position: Int, velocity: Float): Int {
      // The widget handle's bottom limit is updated before the padding is applied, keeping its
      // offset in step with the new top.
      val top = super.applyPosition(position, velocity)
      widgetHandle?.setBottomLimit(top)
      dimensions.setFavoritesTopPadding(top)
      if (host.appComponent.dragController.getActiveItemType() == PageType.HOME) {
        with(homeController) {
          rebuildClockHsi()
          if (isSwapClockWithWidget) {
            scrollToWidget()
          }
        }
      }
      return top
    }

  }

  private val paddingHandle = PaddingHandle()

  private val widgetHandle: WidgetHandle?

  private var dragDeltaY = 0f
  /**
   * Distance from the finger's raw Y to the handle's top at ACTION_DOWN, so the handle keeps its
   * grip point instead of jumping to the finger.
   */
  private var touchOffsetY = 0f

  /**
   * Fed every event from both handles; velocity is only read on UP or CANCEL.
   */
  private var velocityTracker = VelocityTracker.obtain()
  private val maxFlingVelocity =
    ViewConfiguration.get(host.appComponent.context).scaledMaximumFlingVelocity.toFloat()


  @SuppressLint("ClickableViewAccessibility")
  override fun onTouch(v: View, event: MotionEvent): Boolean {
    val handle = v
    velocityTracker.addMovement(event)
    val y = event.rawY

    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        // E.g. finger at 900 over a handle at y 850 gives 50; a move to 1000 then puts the handle
        // top at 950.
        touchOffsetY = y - handle.y
        widgetHandle?.apply {
          cancelThumbAnimation()
          // Grabbing the padding handle hides the widget handle's buttons and gives it the stiff
          // spring so it can track dragTo closely.
          if (handle.id == R.id.resize_handle_padding) {
            animateMoveButton(false)
            animateButtonVisibility(false)
            settle()
          }
        }
      }
      MotionEvent.ACTION_MOVE -> {
        val newPos = y - touchOffsetY
        dragDeltaY = newPos
        // Keeps the top at or below 0 and the bottom within maxDragYf; e.g. newPos 1700 with
        // handleHeight 180 and maxDragYf 1810 becomes 1630.
        handle.y = when {
          newPos <= 0f -> 0f
          newPos + handleHeight > maxDragYf -> maxDragYf - handleHeight
          else -> newPos
        }

        if (handle.id == R.id.resize_handle_padding && widgetHandle != null) {
          // Passes the padding handle's centre; the early return only skips the release block,
          // which doesn't apply to MOVE.
          widgetHandle.dragTo((handle.y + handle.height / 2f))
          return true
        }
      }
    }

    if (event.action == MotionEvent.ACTION_UP ||
        event.action == MotionEvent.ACTION_CANCEL) {
      // Units of 1000 give pixels per second, capped at the system fling maximum.
      velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity)
      // The view's centre, truncated to Int, is the requested position; applyPosition may clamp it
      // and spring the thumb to the result.
      getHandleFor(handle).applyPosition((handle.y + handle.height / 2f).toInt(), velocityTracker.yVelocity)
      paddingHandle.animateButtonVisibility()
      if (widgetHandle != null) {
        widgetHandle.animateButtonVisibility()
      }
      paddingHandle.animateMoveButton(true)
      widgetHandle?.animateMoveButton(true)
    }
    // Other actions, such as extra pointers, are not consumed.
    return when (event.action) {
      MotionEvent.ACTION_DOWN -> true
      MotionEvent.ACTION_UP -> true
      MotionEvent.ACTION_CANCEL -> true
      MotionEvent.ACTION_MOVE -> true
      else -> false
    }
  }

  override fun onGlobalLayout() {
    // Removed first so initial placement runs only once; later layouts leave the dragged handles
    // alone.
    container.viewTreeObserver.removeOnGlobalLayoutListener(this)
    paddingHandle.onGlobalLayout()
    widgetHandle?.onGlobalLayout()
  }

  init {
    val widgetCell =
      host.appComponent.widgetController.selection.activeItem as? ResizableWidgetCell
    widgetHandle = if (widgetCell != null) {
      WidgetHandle(widgetCell).also {
        // The empty listener makes the handle view clickable without any click action.
        it.handleView.setOnClickListener { }
      }
    } else {
      null
    }
  }

  /**
   * Base for a draggable handle whose position is the Y of its view's centre; the view's y is
   * position minus half its height.
   */
  abstract inner class ResizeHandle(
    view: View
  ) : ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    val handleView = view
    private val lineView = view.findViewById<View>(R.id.line)

    private val moveButton = view.findViewById<View>(R.id.move_button)
    private val arrowIcon = view.findViewById<View>(R.id.undo_button)
    private val button = view.findViewById<View>(R.id.undo_button_touch_target)

    /**
     * Last clamped centre position; set to maxPosition on first layout.
     */
    private var currentPosition = 0
    /**
     * Critically damped spring for moves without velocity; collapseSpring is underdamped and used
     * for flings.
     */
    private val expandSpring = SpringConfig(0f).apply {
      dampingRatio = 1f
      stiffness = 500f
    }
    private val collapseSpring = SpringConfig(0f).apply {
      dampingRatio = 0.85f
      stiffness = 200f
    }
    protected val thumbController =
      SpringAnimator(view, AnimationBase.FLOAT_PROPERTY).apply { value = 0f }
    /**
     * Tracks the move button's state so repeated calls don't restart its animation.
     */
    private var shown = false

    private var buttonShown = false

    abstract val maxPosition: Int
    abstract val minPosition: Int

    open fun hide() {
      lineView.animate().apply {
        scaleX(0f)
        duration = 200L
        interpolator = ViewAnimations.linearOutSlowInInterpolator
      }

      animateButtonVisibility(false)?.apply {
        duration = 100L
      }

      animateMoveButton(false)?.apply {
        duration = 100L
        startDelay = 140L
        interpolator = ViewAnimations.linearOutSlowInInterpolator
      }

      // Runs after the line (200 ms) and move button (140 + 100 ms) animations end; both handles
      // post this removal, and failures are logged, not thrown.
      host.container.postDelayed({
        try {
          host.container.removeView(container)
        } catch (e: Exception) {
          e.logError()
        }
      }, 250L)
    }

    /**
     * Returns null when already in the requested state, so callers' ?.apply tweaks only touch an
     * animator that was actually started.
     */
    fun animateMoveButton(shown: Boolean): ViewPropertyAnimator? {
      if (this.shown == shown) {
        return null
      }
      this.shown = shown
      val interpolator: TimeInterpolator = if (shown) {
        ViewAnimations.fastOutSlowInInterpolator
      } else {
        ViewAnimations.linearOutSlowInInterpolator
      }
      val scale = if (shown) { 1f } else { 0f }
      return moveButton.animate()
        .scaleX(scale)
        .scaleY(scale)
        .setStartDelay(0L)
        .setDuration(200L)
        .setInterpolator(interpolator)
    }

    fun animateButtonVisibility(
      visible: Boolean = (currentPosition != this.minPosition)
    ): ViewPropertyAnimator? {
      if (buttonShown == visible) {
        return null
      }
      buttonShown = visible
      val interpolator: TimeInterpolator = if (visible) {
        ViewAnimations.fastOutSlowInInterpolator
      } else {
        ViewAnimations.linearOutSlowInInterpolator
      }
      val scale = if (visible) { 1f } else { 0f }
      button.visibility = if (visible) { View.VISIBLE } else { View.GONE }
      return arrowIcon.animate()
        .scaleX(scale)
        .scaleY(scale)
        .setStartDelay(0L)
        .setDuration(200L)
        .setInterpolator(interpolator)
        .rotation(if (!visible) { -360f } else { 0f })
    }

    abstract fun clampPosition(position: Int): Int

    init {
      button.setOnClickListener(this)
      view.setOnTouchListener(this@ResizeDialog)
    }

    fun animateThumbToPos(newPos: Int, velocity: Float = 0f) {
      // Converts the centre to a top edge; e.g. newPos 40 with height 180 gives -50, which is
      // logged and clamped to 0.
      var halfHeightPos = newPos - (handleView.height / 2f)
      if (halfHeightPos < 0f) {
        IllegalStateException("Animating to negative position (newPos=$newPos, halfHeight=${handleView.height / 2f})").logError()
        halfHeightPos = 0f
      }
      val spring = if (velocity == 0f) expandSpring else collapseSpring
      thumbController.apply {
        setSpring(spring)
        thumbController.setVelocity(velocity)
        target = halfHeightPos
      }
    }

    fun cancelThumbAnimation() {
      thumbController.cancel()
    }

    override fun onClick(v: View?) {
      val posY = (handleView.y + handleView.height / 2f).toInt()
      // The undo button sends the handle back to minPosition unless its centre is already there.
      if (posY != this.minPosition) {
        applyPosition(this.minPosition)
      }
    }

    override fun onGlobalLayout() {
      currentPosition = maxPosition
      handleView.y = (currentPosition - handleView.height / 2f)
      // The line grows from two thirds of its width.
      lineView.pivotX = lineView.x + lineView.width * 2f / 3
      lineView.animate().apply {
        scaleX(1f)
        duration = 400L
        interpolator = ViewAnimations.fastOutSlowInInterpolator
      }
      animateMoveButton(true)
      animateButtonVisibility()?.apply {
        startDelay = 100L
      }
    }

    open fun applyPosition(position: Int, velocity: Float = 0f): Int {
      currentPosition = clampPosition(position)
      currentPosition.let {
        animateButtonVisibility()
        val posY = (handleView.y + handleView.height / 2f).toInt()
        // Skips the animation when the clamped target equals the view's current centre and there
        // is no fling velocity.
        if (it != posY || velocity != 0f) {
          animateThumbToPos(currentPosition, velocity)
        }
      }
      return currentPosition
    }

    fun getCurrentPosition() = currentPosition

    fun setCurrentPosition(position: Int) {
      currentPosition = position
    }
  }

  private fun getHandleFor(v: View): ResizeHandle {
    return when (v.id) {
      R.id.resize_handle_padding -> paddingHandle
      // Only ResizeHandle's init sets the touch listener, so the widget handle view reaches here
      // only when widgetHandle exists.
      R.id.resize_handle_widget -> widgetHandle!!
      else -> throw SwitchCaseException(v.id)
    }
  }

  inner class WidgetHandle(
    private val widget: ResizableWidgetCell
  ) : ResizeHandle(container.findViewById(R.id.resize_handle_widget)) {

    /**
     * Top padding captured at construction; removed before and added back after widget.dragDelta.
     */
    private val startY = dimensions.topPadding

    private val resize = dimensions.horizontalResizable(widget.minHeight)
    /**
     * Widget height when the sheet opened; hide compares it to decide whether the host needs the
     * resize.
     */
    private val lineOffset = widget.height

    /**
     * Distance from the padding handle's centre to this handle's centre.
     */
    private var offsetValue = widget.height + startY

    private val springConfig = SpringConfig(0f).apply {
      dampingRatio = 1f
      stiffness = 1800f
    }

    /**
     * A getter, so it follows the padding handle's current position on every read.
     */
    override val minPosition: Int
      get() = paddingHandle.getCurrentPosition() + startY + resize
    /**
     * Fixed at construction from the padding handle's maxPosition and the initial offset.
     */
    override val maxPosition = paddingHandle.maxPosition + offsetValue

    override fun clampPosition(position: Int): Int {
      val paddingView = paddingHandle.handleView
      val y = paddingView.y + paddingView.height / 2f
      // E.g. padding centre 400, requested 1200 and startY 50 pass 750 to dragDelta; if it returns
      // 750 the result is 400 + 750 + 50 = 1200, then clamped to 0..maxDragY.
      val dragDelta = y + widget.dragDelta((position - y).toInt() - startY)
      return clamp((dragDelta + startY).toInt(), 0, this@ResizeDialog.maxDragY)
    }

    override fun hide() {
      super.hide()
      if (lineOffset != widget.height) {
        // Runs on the main dispatcher via appComponent's launch, and only when the height changed.
        host.appComponent.launch(Dispatchers.Main) {
          widget.applyResizeToHost()
        }
      }
    }

    // Keeps the widget handle following the padding handle while it is dragged
    fun dragTo(y: Float) {
      // offsetValue is measured between centres, so half the height is taken off to get the
      // spring's top-edge target.
      thumbController.target = y + offsetValue - handleView.height / 2f
    }

    fun settle() {
      // Stays in effect until animateThumbToPos sets its own spring.
      thumbController.setSpring(springConfig)
    }

    fun setBottomLimit(bottom: Int) {
      // bottom is the padding handle's new centre; the offset stays fixed, so this handle moves
      // with it.
      setCurrentPosition(offsetValue + bottom)
      if (getCurrentPosition() != (handleView.y + handleView.height / 2f).toInt()) {
        animateThumbToPos(bottom + offsetValue)
      }
    }

    override fun applyPosition(position: Int, velocity: Float): Int {
      val top = super.applyPosition(position, velocity)
      val paddingView = paddingHandle.handleView
      val y = paddingView.y + paddingView.height / 2f
      // Reads the padding view's current y, not its stored position; e.g. top 1200 over centre 400
      // gives offset 800 and base height 750 with startY 50.
      offsetValue = top - y.toInt()
      widget.setBaseHeight(offsetValue - startY)
      homeController.onWidgetResized()
      return top
    }

    fun maxHeightOffset(): Int {
      // Read by PaddingHandle.clampPosition to keep room for the widget below the padding.
      return this.offsetValue
    }

  }

}
