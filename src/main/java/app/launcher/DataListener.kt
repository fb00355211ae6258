package app.launcher

/** Hears the changes of the launcher's items (from the data source / app manager). */
interface DataListener {

    /**
     * Called with the items added, updated and removed in one change.
     */
    fun onDataChanged(addedItems: List<ItemInfo>, updatedItems: List<ItemInfo>, removedItems: List<ItemInfo>)

    /** The launcher came to the foreground. */
    fun onResume() {}

    /** Whether the current screen may be left. */
    fun canBeRemoved(): Boolean = true
}
