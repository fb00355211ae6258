package app.launcher

/** An item of the actions dialog's list, which is sorted by [kind], then by [priority]. */
interface SortableItem {
    /**
     * Compared first. [priority] only orders items that have the same kind.
     */
    val kind: Int
    val priority: Int
}
