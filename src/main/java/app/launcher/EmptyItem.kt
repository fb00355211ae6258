package app.launcher

import dralalio.launcher.core.AppComponent

/** The actions dialog's row when an app has neither shortcuts nor notifications (the empty-state tile). */
class EmptyItem(launcher: AppComponent) : ListItemBase(launcher, 13), SortableItem {
    override val priority: Int
        get() = 0

    /**
     * All empty items count as one row, so a diff keeps the existing one.
     */
    override fun hasSameId(other: ListItemBase): Boolean = other is EmptyItem
}
