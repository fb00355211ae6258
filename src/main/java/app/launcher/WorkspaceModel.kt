package app.launcher

import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.core.LauncherData
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch

/**
 * The launcher's items in memory (apps, shortcuts, widgets), each under its [EntryKey]: loaded from the
 * stored rows read at boot ([LauncherData]), changed through [ItemChangeTracker], and reported to the
 * [DataListener]s (whole item changes) and the [ListChangeListener]s (changes of one feed).
 */
class WorkspaceModel(private val core: FullCoreComponent, snapshot: LauncherData) {

    /**
     * Every read and write of items, and every write of sorted, holds this map's lock. Callers
     * wanting a stable order use loadedItems.
     */
    private val items = LinkedHashMap<EntryKey, ItemInfo>()
    /**
     * Copy-on-write, so a listener may register or unregister during a notify; the loop in
     * progress still sees the older list.
     */
    private val dataListeners = CopyOnWriteArrayList<DataListener>()
    private val listListeners = CopyOnWriteArrayList<ListChangeListener>()

    /** The stored rows the items are built from. */
    var snapshot: LauncherData = snapshot
        private set

    /** The items sorted by label, made again after a change. */
    @Volatile
    private var sorted: List<ItemInfo>? = null

    /**
     * Runs before the model is shared, so items is filled without the lock. A later entry with an
     * equal key replaces the earlier one.
     */
    init {
        // The stored apps are the first items; AppInstallWatcher then brings the stored rows up to date.
        snapshot.entries.forEach { info -> AppShortcut(core, info).let { items[it.key] = it } }
        // and the stored widgets, for the feeds that hold them (the home widget)
        snapshot.widgets.forEach { info -> dralalio.launcher.widget.ResizableWidgetCell(core, info).let { items[it.key] = it } }
    }

    /** Whether the home screen holds widgets. */
    inner class WidgetState {
        /**
         * True while the stored rows list widgets or the model holds type-1 items, even when the
         * two disagree.
         */
        fun widgetsEnabled(): Boolean = snapshot.widgets.isNotEmpty() || widgets.isNotEmpty()
    }

    val widgetState = WidgetState()

    /** The items of one feed of the launcher (see [Feeds]). */
    internal inner class FeedItems(private val feed: () -> Feed) {
        val shareHandler: List<ItemInfo>
            get() = feed().items

        /** Whether the feed holds items. */
        val purchasePending: Boolean
            get() = feed().hasItems()
    }

    /** The most used feed, as the usage ranking updates it. */
    internal inner class MostUsed {
        fun updateApps(apps: List<ItemInfo>) = feeds.suggestedFeed.replaceItems(apps)
    }

    /**
     * Read on every access. core must be an AppComponent, or each feed lookup throws
     * ClassCastException.
     */
    private val feeds: Feeds
        get() = (core as AppComponent).feeds

    /** Items kept out of most used. */
    internal val purchases = FeedItems { feeds.allFeed }

    /** Hidden items. */
    internal val trial = FeedItems { feeds.widgetFeed }

    /** The favorites' feed. */
    internal val favorites: Feed
        get() = feeds.pinnedFeed

    internal val homeScreenManager = MostUsed()

    /** The media apps' feed. */
    internal fun getFeed(): Feed = feeds.recentFeed

    /** Sorting by usage (the SMART_SORT switch, which stores itself) was turned on or off: sorts again. */
    fun toggleSmartSort() {
        // Cleared first, so listeners that call loadedItems during the notify get a fresh sort.
        invalidateSorted()
        // Every item is reported as updated; none as added or removed.
        notifyItemsChanged(emptyList(), loadedItems(), emptyList())
        // home orders the favorites as the switch says: the favorites' listeners hear it
        favorites.replaceItems(favorites.items)
    }

    /** The shortcut item [id] (visible ones only unless [includeHidden]). */
    fun findShortcut(id: Int, includeHidden: Boolean): dralalio.launcher.shortcut.ShortcutInfo? = getShortcutEntry(id, includeHidden)

    /**
     * The stored rows were written anew (the first start's load): their apps are the items now, as at the start,
     * and the apps and widgets no longer in them are dropped; the listeners hear it on the main thread.
     */
    fun setSnapshot(snapshot: LauncherData) {
        this.snapshot = snapshot
        // Widget keys are EntryKey(id, 1) and app keys come from the new AppShortcuts, so both
        // survive the pruning below.
        val storedKeys = HashSet<EntryKey>()
        snapshot.widgets.forEach { storedKeys.add(EntryKey(it.id, 1)) }
        val loaded = snapshot.entries.map { AppShortcut(core, it) }
        loaded.forEach { storedKeys.add(it.key) }
        // Pruning and inserting share one lock, so no reader sees the old apps gone before the new
        // ones are in. Items of type above 1 (shortcuts) are never pruned here.
        val removed = synchronized(items) {
            val gone = items.values.filter { it.itemType <= 1 && it.key !in storedKeys }
            gone.forEach { items.remove(it.key) }
            // An app already held under the same key is replaced and reported as added, not
            // updated.
            loaded.forEach { items[it.key] = it }
            gone
        }
        invalidateSorted()
        core.launch { notifyItemsChanged(loaded, emptyList(), removed) }
    }

    /** The items are sorted again (after a load, or when the most used changed). */
    fun refresh() = invalidateSorted()

    /** Every item, sorted by label. */
    fun loadedItems(): List<ItemInfo> {
        // Fast path without the lock: sorted is volatile, so a list stored by another thread is
        // seen whole.
        sorted?.let { return it }
        // under the lock, so that an invalidation made while the list is sorted is not overwritten by it
        return synchronized(items) { items.values.sortedBy { it.label.lowercase() }.also { sorted = it } }
    }

    fun invalidateSorted() {
        // Takes the lock so it cannot fall between the sort and its store in loadedItems and be
        // lost.
        synchronized(items) { sorted = null }
    }

    /**
     * Each read copies under the lock (type 0 apps, 1 widgets, 2 shortcuts). Later changes leave a
     * returned list as it was.
     */
    val apps: List<ItemInfo>
        get() = synchronized(items) { items.values.filter { it.itemType == 0 } }

    /** The apps, as the typewriter animation and the usage dump read them. */
    val allApps: List<ItemInfo>
        get() = apps

    val widgets: List<ItemInfo>
        get() = synchronized(items) { items.values.filter { it.itemType == 1 } }

    val shortcuts: List<ItemInfo>
        get() = synchronized(items) { items.values.filter { it.itemType == 2 } }

    /** The apps by their id (each app's slot; ids with no app stay null), for the usage ranking. */
    fun copyAppSlots(): Array<ItemInfo?> {
        val list = apps
        // One slot per id from 0 to the largest. Ids 0 and 3 give four slots, with slots 1 and 2
        // null; no apps give an empty array. A negative id throws.
        val slots = arrayOfNulls<ItemInfo>((list.maxOfOrNull { it.key.id } ?: -1) + 1)
        list.forEach { slots[it.key.id] = it }
        return slots
    }

    fun addItem(item: ItemInfo) {
        synchronized(items) { items[item.key] = item }
        invalidateSorted()
    }

    /**
     * Hidden items are filtered after the lookup, outside the lock.
     */
    fun getItem(key: EntryKey, includeHidden: Boolean): ItemInfo? =
        synchronized(items) { items[key] }?.takeIf { includeHidden || it.isVisible }

    /**
     * An absent key is a no-op, though the sort is still cleared.
     */
    fun deleteItem(key: EntryKey) {
        synchronized(items) { items.remove(key) }
        invalidateSorted()
    }

    fun resolveItems(keys: List<EntryKey>, includeHidden: Boolean): List<ItemInfo> =
        keys.mapNotNull { getItem(it, includeHidden) }

    fun removeItems(keys: List<EntryKey>) {
        // One lock for the whole batch, so readers see all of the removals or none.
        synchronized(items) { keys.forEach { items.remove(it) } }
        invalidateSorted()
    }

    /** The first item of [packageName] (visible ones only unless [includeHidden]). */
    fun getItemInfo(packageName: String, includeHidden: Boolean): ItemInfo? =
        synchronized(items) { items.values.firstOrNull { it.packageName == packageName && (includeHidden || it.isVisible) } }

    /**
     * Null when the type-2 item is missing, hidden (without includeHidden) or not a ShortcutInfo.
     */
    fun getShortcutEntry(id: Int, includeHidden: Boolean): dralalio.launcher.shortcut.ShortcutInfo? =
        getItem(EntryKey(id, 2), includeHidden) as? dralalio.launcher.shortcut.ShortcutInfo

    /** The app item [id], as the empty search page looks its recent apps up. */
    fun getEntry(id: Int, includeHidden: Boolean): ItemInfo? = getItem(EntryKey(id, 0), includeHidden)

    fun getAppShortcut(id: Int, includeHidden: Boolean): AppShortcut? = getItem(EntryKey(id, 0), includeHidden) as? AppShortcut

    /** The app item of id [id]. */
    fun getApp(id: Int, includeHidden: Boolean): AppShortcut? = getAppShortcut(id, includeHidden) as? AppShortcut

    /** Listens for whole item changes (added, removed, updated). */
    fun register(listener: DataListener) {
        dataListeners.add(listener)
    }

    fun unregister(listener: DataListener) {
        dataListeners.remove(listener)
    }

    /** Listens for the changes of the feeds it allows. */
    fun addListener(listener: ListChangeListener) {
        listListeners.add(listener)
    }

    fun removeListener(listener: ListChangeListener) {
        listListeners.remove(listener)
    }

    fun notifyItemsChanged(added: List<ItemInfo>, updated: List<ItemInfo>, removed: List<ItemInfo>) {
        // Runs on the caller's thread; nothing here switches thread.
        dataListeners.forEach { it.onDataChanged(added, updated, removed) }
    }

    /** Tells the listeners of feed [position] that [item] was added to it. */
    fun notifyItemInserted(position: Int, item: ItemInfo) {
        listListeners.filter { it.isAllowed(position) }.forEach { it.onItemInserted(position, item) }
    }

    /** Tells the listeners of feed [position] that [item] was removed from it. */
    fun notifyItemRemoved(position: Int, item: ItemInfo) {
        listListeners.filter { it.isAllowed(position) }.forEach { it.onItemRemoved(position, item) }
    }
}
