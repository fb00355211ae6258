package dralalio.launcher.scrollbar

abstract class ListItem(val kind: ItemKind) : Comparable<ListItem> {
    companion object {
        val sharedInstance = NoneItem()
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
