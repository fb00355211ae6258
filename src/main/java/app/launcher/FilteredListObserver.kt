/*
 * Funnels every insert, remove and change callback into one overridable onPositionChanged hook,
 * which does nothing by default, and checks positions against an optional array of allowed values.
 */
package app.launcher

abstract class FilteredListObserver(private val allowedValues: Array<out Int?>?): ListChangeListener {

    open fun onPositionChanged(position: Int) {}

    override fun onItemInserted(position: Int, item: ItemInfo?) {
        onPositionChanged(position)
    }

    override fun onItemRemoved(position: Int, item: ItemInfo?) {
        onPositionChanged(position)
    }

    override fun onChanged(position: Int, oldItems: MutableList<out ItemInfo>?,
                           newItems: MutableList<out ItemInfo>?, addedItems: Collection<ItemInfo>?,
                           removedItems: Collection<ItemInfo>?
    ) {
        onPositionChanged(position)
    }

    // No filter means every position is allowed
    override fun isAllowed(position: Int) =
        allowedValues?.contains(position) ?: true

    /**
     * True only for a non-null empty array, which makes isAllowed false for every position; a null
     * filter gives false here.
     */
    fun isFilterEmpty() = allowedValues?.isEmpty() == true
}
