/*
 * Base type for scrollbar entries. Entries sort by the ordinal of their kind and print as their
 * label. Both companion factories return one shared NoneItem.
 */
package dralalio.launcher.scrollbar

abstract class ListItem(val kind: ItemKind) : Comparable<ListItem> {
    companion object {
        val sharedInstance = NoneItem()

        /** The section of rows that belong to none. */
        fun getInstance(): ListItem = sharedInstance

        fun initial(): ListItem = sharedInstance
    }

    abstract val label: CharSequence
    abstract val id: Long

    override fun compareTo(other: ListItem): Int {
        return kind.ordinal - other.kind.ordinal
    }

    override fun toString(): String {
        return label.toString()
    }
}
