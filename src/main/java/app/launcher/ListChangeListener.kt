package app.launcher

/**
 * Hears the changes of the item lists of the workspace (apps, folders, tasks). [isAllowed] filters the list
 * positions the listener cares about.
 */
interface ListChangeListener {

    fun onItemInserted(position: Int, item: ItemInfo?) {}

    fun onItemRemoved(position: Int, item: ItemInfo?) {}

    fun onItemChanged(position: Int, newItem: ItemInfo) {}

    fun onChanged(
        position: Int,
        oldItems: MutableList<out ItemInfo>?,
        newItems: MutableList<out ItemInfo>?,
        addedItems: Collection<ItemInfo>?,
        removedItems: Collection<ItemInfo>?
    ) {}

    fun onListsChanged(apps: List<ItemInfo>, folders: List<ItemInfo>, tasks: List<ItemInfo>) {}

    fun onDataReset() {}

    /**
     * By default every position is heard.
     */
    fun isAllowed(position: Int): Boolean = true

    /** Whether the listener hears the feed [id] (the feeds' name for [isAllowed]). */
    fun accepts(id: Int): Boolean = isAllowed(id)

    /**
     * Forwards to onItemInserted, so listeners that override only that still hear adds.
     */
    fun onItemAdded(id: Int, item: ItemInfo) = onItemInserted(id, item)

    fun onItemsChanged(
        id: Int,
        oldItems: List<ItemInfo>,
        newItems: List<ItemInfo>,
        addedItems: Collection<ItemInfo>,
        removedItems: Collection<ItemInfo>
    ) = onChanged(id, oldItems.toMutableList(), newItems.toMutableList(), addedItems, removedItems)
}

/** A listener of the feed [feedId] (read when a change comes) that runs [onChange] on each change of it. */
fun feedChangeListener(feedId: () -> Int, onChange: () -> Unit): ListChangeListener = object : ListChangeListener {
    // feedId is called on every check, so the listener follows a feed id that changes.
    override fun accepts(id: Int): Boolean = id == feedId()
    override fun onItemAdded(id: Int, item: ItemInfo) = onChange()
    // Only adds, removals and list changes call onChange. Single item changes and resets keep the
    // empty defaults.
    override fun onItemRemoved(position: Int, item: ItemInfo?) = onChange()
    override fun onItemsChanged(id: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>,
                                addedItems: Collection<ItemInfo>, removedItems: Collection<ItemInfo>) = onChange()
}
