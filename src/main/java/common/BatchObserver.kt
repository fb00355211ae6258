package common

import app.launcher.ItemInfo

/**
 * Watches the item lists ("batches") at the given [positions] (4: shortcuts bound to apps, 9: pinned items):
 * told of each item added to or removed from them, and of every change of one of them.
 */
abstract class BatchObserver(vararg positions: Int) {

    /**
     * Fixed at construction. ItemBatches tells an observer only of the positions listed here.
     */
    val positions: IntArray = positions

    fun observes(position: Int): Boolean = position in positions

    /**
     * Default no-ops, so subclasses override only the events they need.
     */
    open fun onItemAdded(position: Int, item: ItemInfo) {}

    open fun onItemRemoved(position: Int, item: ItemInfo) {}

    /** The list at [position] changed from [a] to [b]: [added] and [removed] are the difference. */
    open fun onBatchChanged(
        position: Int,
        a: List<ItemInfo>,
        b: List<ItemInfo>,
        added: Collection<ItemInfo>,
        removed: Collection<ItemInfo>
    ) {}
}
