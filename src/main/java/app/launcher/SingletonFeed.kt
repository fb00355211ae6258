package app.launcher

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A place of the home screen that holds at most one item (the home widget, or the favorites
 * it replaces). [current] is that item, or [placeholder] (which gives the place's position
 * on the home screen) while the place is empty. [size] is the type of the feed the place shows (5: the home widget).
 */
open class SingletonFeed(
    val size: Int,
    private val placeholder: ItemInfo
) {
    interface Listener {
        fun onFeedChanged(feed: SingletonFeed)
    }

    private var item: ItemInfo? = null
    private val listeners = CopyOnWriteArrayList<Listener>()

    val current: ItemInfo
        get() = item ?: placeholder

    /** The item the place holds, if any (the home widget the resize commands change). */
    val currentEntry: ItemInfo? get() = item

    fun hasCurrent(): Boolean = item != null

    // The item the place holds, null while it is empty.
    val activeItem: ItemInfo?
        get() = item

    // Number of items the place holds: 0 or 1.
    fun count(): Int = if (item != null) 1 else 0

    fun replace(newItem: ItemInfo?) {
        // The check is by identity, so setting the same item again notifies no one. An equal but
        // different instance still replaces it and notifies.
        if (item === newItem) return
        item = newItem
        // Listeners are handed the feed and read [current] from it. The copy-on-write list lets a
        // listener remove itself during the callback.
        for (listener in listeners) listener.onFeedChanged(this)
    }

    fun addListener(listener: Listener) {
        // A listener added twice is still notified only once.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}
