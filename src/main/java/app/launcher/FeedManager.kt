package app.launcher

import dralalio.launcher.core.CoreComponent
import java.util.concurrent.CopyOnWriteArrayList

/** The item lists of a feed can be added to, removed from and replaced. */
interface ItemMarker {
    fun addItems(items: List<ItemInfo>)
    fun removeItems(items: List<ItemInfo>, notifyListeners: Boolean = true)
    fun replaceItems(items: List<ItemInfo>)
}

/**
 * The launcher's item feeds (the graph's `feeds`): the default feeds (type 0) under the names their callers use,
 * and the feeds of actions (type 1) and contextual profiles (type 2) made on demand. Each feed tells the
 * listeners that [ListChangeListener.accepts] its id about its changes.
 */
class FeedManager(private val core: CoreComponent) {

    val changeListeners: MutableList<ListChangeListener> = CopyOnWriteArrayList()

    private val feeds = HashMap<Pair<Int, Int>, Feed>()

    /** The apps whose media sessions show on the home screen (feed "Media"). */
    internal val recentFeed: Feed get() = feed(1, TYPE_DEFAULT)

    /** The favorites (feed "Favorites"). */
    internal val pinnedFeed: Feed get() = feed(4, TYPE_DEFAULT)

    /** The feed of the home screen's widget (feed "Home widget"). */
    internal val currentFeed: Feed get() = feed(5, TYPE_DEFAULT)

    /** The most used apps suggested on the home screen (feed "Most used"). */
    internal val suggestedFeed: Feed get() = feed(6, TYPE_DEFAULT)

    /** The apps kept out of the suggestions (feed "Most used blacklist"). */
    internal val allFeed: Feed get() = feed(7, TYPE_DEFAULT)

    /** The hidden apps (feed "Blacklist"). */
    internal val widgetFeed: Feed get() = feed(9, TYPE_DEFAULT)

    /** The feed of a contextual profile; [create] false returns the one already made, if any. */
    internal fun createFeed(feedType: Int, create: Boolean): Feed =
        if (create) Feed(this, core, feedType, TYPE_CONTEXTUAL).also { synchronized(feeds) { feeds[feedType to TYPE_CONTEXTUAL] = it } }
        else feed(feedType, TYPE_CONTEXTUAL)

    /** The feed of an action. */
    internal fun createItemFeed(feedType: Int): Feed = feed(feedType, TYPE_ACTION)

    private fun feed(id: Int, type: Int): Feed = synchronized(feeds) {
        feeds.getOrPut(id to type) { Feed(this, core, id, type) }
    }

    fun addListener(listener: ListChangeListener) {
        if (!changeListeners.contains(listener)) changeListeners.add(listener)
    }

    fun removeListener(listener: ListChangeListener) {
        changeListeners.remove(listener)
    }

    private companion object {
        const val TYPE_DEFAULT = 0
        const val TYPE_ACTION = 1
        const val TYPE_CONTEXTUAL = 2
    }
}
