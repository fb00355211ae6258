package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * The launcher's feeds (ordered item lists stored in the Feed table), by the ids Feed names them:
 * type 0 holds the standard feeds, type 2 one feed per contextual profile.
 */
internal class Feeds(private val core: AppComponent) {

    /**
     * One manager for every feed made here, profile feeds too, so a listener registered on it can
     * hear any of them.
     */
    val manager = FeedManager()

    /** Media apps (1). */
    val recentFeed: Feed by lazy { load(1) }

    /** Leisure apps, moved out of sight in focus times (3). */
    val leisureFeed: Feed by lazy { load(3) }

    /** Imported items (2). */
    val importedFeed: Feed by lazy { load(2) }

    /** Favorites (4). */
    val pinnedFeed: Feed by lazy { load(4) }

    /** The home widget's items (5). */
    val homeWidgetFeed: Feed by lazy { load(5) }

    /** Most used (6). */
    val suggestedFeed: Feed by lazy { load(6) }

    /** Items kept out of most used (7): an item put here leaves most used at once. */
    val allFeed: Feed by lazy { load(7).apply { setParentFeeds(listOf(suggestedFeed)) } }

    /** Hidden items, the blacklist (9). */
    val widgetFeed: Feed by lazy { load(9) }

    /**
     * The home screen's widget place (it replaces the favorites while it holds a widget): holds the first
     * item of the home widget feed (5).
     */
    val currentFeed: SingletonFeed by lazy {
        // An empty home widget feed gives null here, leaving the place empty.
        SingletonFeed(5, PlaceholderItem(core, 5)).apply {
            replace(homeWidgetFeed.items.firstOrNull())
            // what the place holds is stored as the home widget feed's item, for the next start
            addListener(object : SingletonFeed.Listener {
                // listOfNotNull: an emptied place stores an empty list, so the stored widget goes
                // too.
                override fun onFeedChanged(feed: SingletonFeed) = homeWidgetFeed.replaceItems(listOfNotNull(feed.activeItem))
            })
        }
    }

    val favoritesFeed: SingletonFeed
        get() = currentFeed

    /** The widget place that holds the item [feed]: the home widget place when it does, else null. */
    fun bindFeed(feed: EntryKey, create: Boolean): SingletonFeed? =
        if (currentFeed.hasCurrent() && currentFeed.current.key == feed) currentFeed else null

    /** The first start's lists: favorites, most used (the apps read, until usage ranks them) and hidden items. */
    fun replaceItems(favorites: List<ItemInfo>, mostUsed: List<ItemInfo>, hidden: List<ItemInfo>) {
        pinnedFeed.replaceItems(favorites)
        suggestedFeed.replaceItems(mostUsed)
        widgetFeed.replaceItems(hidden)
    }

    /** The list the first start counts its apps in. */
    val section: Feed
        get() = suggestedFeed

    /**
     * Standard feeds are type 0 and take their items from the share handler, not from the database
     * rows.
     */
    private fun load(id: Int): Feed = Feed(manager, core, id, 0, core.shareHandlerProperty.itemsOf(id))

    /** The feed of the contextual profile [id] with its stored items (hidden ones too when [includeHidden]; reads the database). */
    fun createFeed(id: Int, includeHidden: Boolean): Feed = Feed(manager, core, id, 2, storedItems(id, 2, includeHidden))

    /** An empty feed for the new contextual profile [id]. */
    fun createItemFeed(id: Int): Feed = Feed(manager, core, id, 2)

    /**
     * Only the rows of the profile id are kept, in itemIndex order; rows getItem returns null for
     * are dropped, so the list can be shorter than the stored rows.
     */
    private fun storedItems(id: Int, type: Int, includeHidden: Boolean = true): List<ItemInfo> =
        core.database.saveDao().findByType(type)
            .filter { it.id == id }
            .sortedBy { it.itemIndex }
            .mapNotNull { core.shareModel.getItem(it.itemKey, includeHidden) }
}
