package app.launcher

import android.content.Context
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarSections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Objects

abstract class AbstractLauncherItem protected constructor(
    protected val host: AppComponent,
    val item: PageType,
    values: Array<Int?>,
    private val parent: AbstractLauncherItem?
) : FilteredListObserver(values),
    FavoritesLayout.LayoutListener {

    open val isEnabled = false
    open val flags: ItemFlags? = null
    open val settings: AlphaDrawable? = null
    protected var isNeedsRefresh = false
        private set
    protected val context: Context get() = host.context
    protected val scope = CoroutineScope(SupervisorJob(host.coroutineContext[Job]) + Dispatchers.Default)
    protected val manager = host.modelManager
    var items: MutableList<BlacklistEntry> = ArrayList(0)
        protected set
    var decorations: List<dralalio.launcher.scrollbar.SectionedItemList.Section> = emptyList()
        protected set

    /** The search bar / toolbar the page shows above its rows; none by default. */
    open val emptyState: ToolbarConfig?
        get() = null

    /** The rows the page shows. */
    val itemList: List<BlacklistEntry>
        get() = items

    /** The page is shown (the home activity resumed with it) or hidden again. */
    open fun onResume() {}

    open fun onPause() {}

    /** The page's view was made. */
    open fun onViewCreated(view: View) {}

    /** Items of the launcher were removed, added or changed while the page is registered. */
    open fun onItemsChanged(removed: List<ItemInfo>, added: List<ItemInfo>, modified: List<ItemInfo>) {}

    /** Loads the page's rows (and the scrollbar sections) again. */
    open suspend fun updateHsiListAndScrollbarAsync() {}

    /** Takes [newItems] as the page's rows without showing them yet. */
    protected fun updateResults(newItems: List<BlacklistEntry>) {
        items = ArrayList(newItems)
    }

    /** Takes [newItems] as the page's rows and shows them when the page is the current one. */
    protected fun updateItems(newItems: List<BlacklistEntry>) {
        updateResults(newItems)
        onItemsUpdated()
    }

    /** [items] changed in place: the list shows them when the page is the current one. */
    protected fun onItemsUpdated() {
        if (isInManager()) manager.addItems(items, false)
    }

    open fun register() {
        markRefreshIfInManager()
        host.themeHelper.attach(this)
        manager.addItems(items, true)
    }

    protected open val isDraggable get() = false

    open val canExpand: Boolean
        get() = false

    open fun isAllowed(): Boolean = true

    open fun onClick(v: View) {}

    open fun canMove(from: Int, to: Int): Boolean {
        return false
    }

    open fun onFocus(v: View) {}

    open fun onLongClick(v: View): Boolean {
        return false
    }

    open fun canBeRemoved(): Boolean {
        return if (parent != null) manager.setScreenDefault(parent) else manager.isAtDefaultScreen()
    }

    open fun detach() {
        scope.cancel("AQb/wh61duYceEYBbp8[$item] KQL52A+yavEr")
        host.favoritesLayout.removeListener(this)
        host.registry.remove(this)
    }

    fun markNeedsRefresh() {
        isNeedsRefresh = true
    }

    open fun clearNeedsRefresh() {
        isNeedsRefresh = false
    }

    override fun onLayoutChanged(layout: FavoritesLayout) {}

    fun replaceMatchingItems(packages: List<PackageUser>) {
        val wasInManager = isInManager()
        for (i in 0 until items.size) {
            val item = items[i]
            if (item !is AppRow || !packages.contains(item.getInfo().packageUser)) continue
            // Rebuild the entry for an app whose package changed
            items[i] = host.appRowFactory.createBlacklistEntry(host, item)
            if (wasInManager) manager.onItemInserted(i)
        }
    }

    protected fun markRefreshIfInManager() {
        if (!isInManager()) return
        host.scrollBar.markRefresh(this)
    }

    fun isInManager() = manager.isSameScreen(this)

    /** Whether the screen is in the component's registry of screens. */
    protected fun isRegistered(): Boolean = host.registry.contains(this)

    open fun attach() {
        if (!isRegistered()) host.registry.add(this)
        host.favoritesLayout.addListener(this, false)
        // The page loads its rows once it is shown (on the component's main scope).
        host.launch { updateHsiListAndScrollbarAsync() }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbstractLauncherItem) return false
        return item === other.item
    }

    override fun hashCode() = Objects.hash(item)

    override fun toString() = "AQb/wh61duYceEYBbp8[$item]"
}
