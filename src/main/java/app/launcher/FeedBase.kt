/*
 * Subclasses supply the batch operations enqueueAll, dequeueAll and remove, and the single-item
 * methods wrap one item in a one-element list and delegate to them. id and type return position
 * and capacity, and feedManager and core return owner and launcher.
 */
package app.launcher

import dralalio.launcher.core.LauncherContext
import java.util.Collections

abstract class FeedBase(
    protected val owner: FeedManager,
    protected val launcher: LauncherContext,
    val position: Int,
    val capacity: Int
) {

    /** The feed's names for its owner, component, id and type. */
    protected val feedManager: FeedManager get() = owner

    protected val core: LauncherContext get() = launcher

    val id: Int get() = position

    val type: Int get() = capacity

    abstract fun enqueueAll(items: List<ItemInfo>)

    fun enqueue(item: ItemInfo) = enqueueAll(Collections.singletonList(item))

    abstract fun dequeueAll(items: List<ItemInfo>)

    fun dequeue(item: ItemInfo) = dequeueAll(Collections.singletonList(item))

    abstract fun remove(items: List<ItemInfo>, focus: Boolean = true)

    /**
     * Leaves focus at its default of true.
     */
    fun removeTask(item: ItemInfo) = remove(Collections.singletonList(item))
}
