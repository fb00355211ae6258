package app.launcher

import androidx.recyclerview.widget.RecyclerView
import app.launcher.AppListAdapter2.BaseViewHolder

/**
 * What the drag and swipe helper (ItemSpacingDecoration) asks of the list: the item at a holder, whether it may
 * move, and what to do when it was moved, swiped or let go.
 */
interface ItemMoveListener {

    /**
     * Null when the holder shows no item.
     */
    fun getItemAt(holder: RecyclerView.ViewHolder): ListItemBase?

    fun canDrop(info: ListItemBase): Boolean = false

    /**
     * The default refuses every move.
     */
    fun moveItem(i: Int, j: Int): Boolean = false

    fun onItemDismissed(holder: BaseViewHolder) = Unit

    fun onItemSwiped(holder: BaseViewHolder, direction: Int) = Unit

    /** A swipe past the threshold in [direction]. */
    fun onItemReordered(holder: BaseViewHolder, direction: Int) = onItemSwiped(holder, direction)

    fun onItemCleared(holder: RecyclerView.ViewHolder) = Unit

    /** The drag ended after the item moved. */
    fun onHolderAttached(holder: RecyclerView.ViewHolder) = onItemCleared(holder)

    /** The swipe went back under the threshold. */
    fun onItemSelected(holder: BaseViewHolder) = Unit

    /**
     * Same as moveItem, so overriding moveItem changes both.
     */
    fun canSwapItems(From: Int, To: Int): Boolean = moveItem(From, To)

    fun setSelectedState(holder: ItemHolders.Holder, selected: Boolean) = Unit

    /** The swipe passed the threshold; [animate] when it went to the end. */
    fun onIconLoaded(holder: BaseViewHolder, animate: Boolean) = Unit
}
