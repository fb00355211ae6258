package app.launcher

import java.util.concurrent.CopyOnWriteArrayList

/** The item lists of a feed can be added to, removed from and replaced. */
interface ItemMarker {
    fun addItems(items: List<ItemInfo>)
    fun removeItems(items: List<ItemInfo>, notifyListeners: Boolean = true)
    fun replaceItems(items: List<ItemInfo>)
}

/** Owns the feeds' listeners: each hears the changes of the feeds it [ListChangeListener.accepts]. */
class FeedManager {
    /**
     * Copy-on-write, so a listener may add or remove listeners while the list is iterated to
     * notify them.
     */
    val changeListeners: MutableList<ListChangeListener> = CopyOnWriteArrayList()

    fun addListener(listener: ListChangeListener) {
        // A listener added twice is kept once, so it hears each change once.
        if (!changeListeners.contains(listener)) changeListeners.add(listener)
    }

    fun removeListener(listener: ListChangeListener) {
        changeListeners.remove(listener)
    }
}
