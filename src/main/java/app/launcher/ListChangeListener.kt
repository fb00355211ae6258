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

    fun isAllowed(position: Int): Boolean = true
}
