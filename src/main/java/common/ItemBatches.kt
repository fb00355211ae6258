package common

import app.launcher.EntryKey
import app.launcher.ItemInfo
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The launcher's item lists ("batches") that the shortcut manager watches: position 4 ([getPrimary]) holds the
 * shortcuts bound to apps, position 9 ([getSecondary]) the pinned items. The owner of a list tells the
 * [BatchObserver]s of each change through [notifyAdded] / [notifyRemoved] / [notifyChanged].
 */
class ItemBatches {

    /** The item found for a key. */
    class Order(private val item: ItemInfo) {
        fun getItem(): ItemInfo = item
    }

    /** The items that go with one item (the shortcuts bound to the same app). */
    class Group(private val items: List<ItemInfo>) {
        fun getItems(): List<ItemInfo> = items
    }

    /**
     * Copy-on-write, so observers and readers can iterate while the lists change.
     */
    private val primary: MutableList<ItemInfo> = CopyOnWriteArrayList()
    private val secondary: MutableList<ItemInfo> = CopyOnWriteArrayList()
    /**
     * A set: an observer added twice is still told once per change.
     */
    private val observers = CopyOnWriteArraySet<BatchObserver>()

    /**
     * The live list, not a copy. Edits through it notify nobody, so the owner must call notify*
     * itself.
     */
    fun getPrimary(): MutableList<ItemInfo> = primary

    fun getSecondary(): MutableList<ItemInfo> = secondary

    /**
     * Any position other than 4 or 9 has no list and gives null.
     */
    fun get(position: Int): MutableList<ItemInfo>? = when (position) {
        4 -> primary
        9 -> secondary
        else -> null
    }

    fun addListener(observer: BatchObserver) {
        observers.add(observer)
    }

    fun removeListener(observer: BatchObserver) {
        observers.remove(observer)
    }

    /** The pinned item of [key] ([visibleOnly]: only if it is shown). */
    fun findOrder(key: EntryKey, visibleOnly: Boolean): Order? =
        secondary.firstOrNull { it.key == key && (!visibleOnly || it.isVisible) }?.let(::Order)

    /** The shortcuts bound to the app of [item], [item] itself left out ([visibleOnly]: only those shown). */
    fun findGroup(item: ItemInfo, visibleOnly: Boolean): Group? =
        primary.filter { it.container == item.container && it.key != item.key && (!visibleOnly || it.isVisible) }
            .takeIf { it.isNotEmpty() }
            ?.let(::Group)

    fun notifyAdded(position: Int, item: ItemInfo) {
        observers.filter { it.observes(position) }.forEach { it.onItemAdded(position, item) }
    }

    fun notifyRemoved(position: Int, item: ItemInfo) {
        observers.filter { it.observes(position) }.forEach { it.onItemRemoved(position, item) }
    }

    /** The list at [position] changed from [a] to [b]. */
    fun notifyChanged(position: Int, a: List<ItemInfo>, b: List<ItemInfo>) {
        // Difference by equals, in the order of each list: a = [x, y], b = [y, z] gives added [z]
        // and removed [x].
        val added = b.filter { it !in a }
        val removed = a.filter { it !in b }
        observers.filter { it.observes(position) }.forEach { it.onBatchChanged(position, a, b, added, removed) }
    }
}
