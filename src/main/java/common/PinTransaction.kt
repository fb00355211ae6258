package common

import app.launcher.ItemChangeTracker
import app.launcher.ItemInfo
import dralalio.launcher.core.FullCoreComponent

/** Shortcuts stored together and then shown on the home lists in one change. */
class PinTransaction(private val launcher: FullCoreComponent) {

    private val items = ArrayList<ItemInfo>()

    fun add(item: ItemInfo) {
        items.add(item)
    }

    /** Inserts the collected items into the item model and dispatches the change. */
    fun commit() {
        // An empty commit creates no tracker and dispatches nothing.
        if (items.isEmpty()) return
        val tracker = ItemChangeTracker(launcher)
        for (item in items) {
            tracker.queueInsert(item)
        }
        // Cleared before dispatching, so a commit started from a listener finds it empty and the
        // transaction can be reused.
        items.clear()
        tracker.dispatchChanges()
    }
}
