/*
 * An ItemTouchHelper callback that asks delegate which rows may be dragged or swiped and turns
 * gestures into delegate calls. Two flags carry state between callbacks. hasMoved is set by a
 * successful onMove and consumed in clearView. swipeActive is toggled in onChildDraw as a swipe
 * crosses 10%, and onSwiped reads it to choose between dismissing and reordering; clearView resets
 * it after every gesture.
 */
package app.launcher

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.util.ViewUtil
import kotlin.math.abs

class ItemSpacingDecoration(dragDirs: Int, swipeDirs: Int, private var delegate: ItemMoveListener):
	ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

	private var hasMoved = false
	private var swipeActive = false

	/**
	 * Bits of level map to directions: 2 or 4 allows an END swipe and 1 allows START, so level 5
	 * gets both. Dragging is vertical and only when canDrop accepts the item.
	 */
	override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
		val holder = viewHolder as? AppListAdapter2.BaseViewHolder
		var dragFlags = 0
		var swipeFlags = 0
		val item = holder?.run { delegate.getItemAt(viewHolder) }
		if (holder != null && item != null) {
			val type = item.level
			if (type and 2 == 2 || type and 4 == 4) {
				swipeFlags = swipeFlags or ItemTouchHelper.END
			}
			if (type and 1 == 1) {
				swipeFlags = swipeFlags or ItemTouchHelper.START
			}
			if (delegate.canDrop(item)) {
				dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
			}
		}
		return makeMovementFlags(dragFlags, swipeFlags)
	}

	override fun isLongPressDragEnabled(): Boolean {
		return false
	}

	override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
		return 0.5f
	}

	/**
	 * Dividing the default lowers the fling speed needed to complete a swipe.
	 */
	override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
		return defaultValue / 1.25f
	}

	override fun onMove(
		recyclerView: RecyclerView,
		viewHolder: RecyclerView.ViewHolder,
		target: RecyclerView.ViewHolder
	): Boolean {
		val moved = delegate.moveItem(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition())
		if (moved) {
			hasMoved = true
		}
		return moved
	}

	override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
		if (swipeActive) {
			if (viewHolder is AppListAdapter2.BaseViewHolder) {
				delegate.onItemDismissed(viewHolder)
			}
			swipeActive = false
		} else {
			if (viewHolder is AppListAdapter2.BaseViewHolder) {
				delegate.onItemReordered(viewHolder, direction)
			}
		}
	}

	override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
		super.clearView(recyclerView, viewHolder)
		if (viewHolder is AppListAdapter2.ActionViewHolder) {
			viewHolder.actionView?.alpha = 0f
			viewHolder.container.x = 0f
		}
		swipeActive = false
		// onHolderAttached runs once per gesture, and only if some onMove actually moved the item.
		if (hasMoved) {
			delegate.onHolderAttached(viewHolder)
			hasMoved = false
		}
	}

	override fun onChildDraw(
		canvas: Canvas,
		recyclerView: RecyclerView,
		viewHolder: RecyclerView.ViewHolder,
		dX: Float,
		dY: Float,
		actionState: Int,
		isCurrentlyActive: Boolean
	) {
		when (actionState) {
			ItemTouchHelper.ACTION_STATE_DRAG -> super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
			ItemTouchHelper.ACTION_STATE_SWIPE -> {
				// dX is measured against half the row width, so 1 means the swipe threshold: a 270
				// px shift on a 1080 px row gives 0.5. Negating in RTL makes a positive value
				// always point toward END.
				var fraction = dX / viewHolder.itemView.width / 0.5f
				val absFraction = if (ViewUtil.isRtl()) {
					fraction *= -1f
					abs(fraction)
				} else {
					abs(fraction)
				}
				// Action rows slide their own container and fade actionView in, reaching full
				// opacity at the threshold.
				if (viewHolder is AppListAdapter2.ActionViewHolder &&
					(fraction < 0 && viewHolder.isDismissible() || fraction > 0 && viewHolder.isChecked())) {
					viewHolder.container.x = dX
					viewHolder.actionView?.alpha = MathUtils.min(absFraction, 1f)
				} else {
					// Only while the finger is down: crossing 10% arms swipeActive and reports the
					// direction, and falling back below 10% disarms it.
					if (isCurrentlyActive) {
						if (swipeActive) {
							if (absFraction < 0.1) {
								swipeActive = false
								delegate.onItemSelected(viewHolder as AppListAdapter2.BaseViewHolder)

							}
						} else if (absFraction > 0.1){
							swipeActive = true
							delegate.onIconLoaded(viewHolder as AppListAdapter2.BaseViewHolder, fraction > 0.1)
						}
					}
				}
			}
		}
	}
}
