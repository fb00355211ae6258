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
    /**
     * Child of the host's Job, so cancelling the host cancels this scope too; the SupervisorJob
     * keeps one failed coroutine from cancelling its siblings.
     */
    protected val scope = CoroutineScope(SupervisorJob(host.coroutineContext[Job]) + Dispatchers.Default)
    protected val manager = host.modelManager
    var items: MutableList<BlacklistEntry> = ArrayList(0)
        protected set
    var decorations: List<dralalio.launcher.scrollbar.SectionedItemList.Section> = emptyList()
        protected set

    /** The page's type, as the search toolbar reads it. */
    val pageType: PageType get() = item

    /** The component graph, as the pages of the shortcut picker name it. */
    @JvmName("launcher")
    fun getLauncher(): AppComponent = host

    /** What the search toolbar shows on this page (null: no toolbar). */
    open val header: ToolbarConfig? get() = createSearchBarState()

    open fun createSearchBarState(): ToolbarConfig? = null

    /** The toolbar's action button was tapped; true if the page handled it. */
    open fun onActionClicked(): Boolean = false

    /** Builds the page's items (and their scrollbar sections) again, off the main thread where it can. */
    open suspend fun updateHsiListAndScrollbarAsync() {}

    /** The page's items are now [newItems]: the list shows them if this page is shown. */
    protected fun updateItems(newItems: List<BlacklistEntry>) {
        // Copied into a new list so later in-place edits of items never reach the caller's list.
        items = ArrayList(newItems)
        // Only the page the manager currently shows pushes its rows; a hidden page just keeps
        // them.
        if (isInManager()) manager.addItems(items, true)
    }

    protected fun updateHsiList(newItems: List<BlacklistEntry>) = updateItems(newItems)

    /** The rows the page shows. */
    protected val itemList: MutableList<BlacklistEntry>
        get() = items

    /** The page is shown (the home activity resumed with it) or hidden again. */
    open fun onResume() {}

    open fun onPause() {}

    /** The page's view was made. */
    open fun onViewCreated(view: View) {}

    /** Items of the launcher were removed, added or changed while the page is registered. */
    open fun onItemsChanged(removed: List<ItemInfo>, added: List<ItemInfo>, modified: List<ItemInfo>) {}

    /** Takes [newItems] as the page's rows without showing them yet. */
    protected fun updateResults(newItems: List<BlacklistEntry>) {
        // Unlike updateItems this never pushes to the manager; call onItemsUpdated once the rows
        // should appear.
        items = ArrayList(newItems)
    }

    /** [items] changed in place: the list shows them when the page is the current one. */
    protected fun onItemsUpdated() {
        if (isInManager()) manager.addItems(items, true)
    }

    protected fun setHsiList(newItems: List<BlacklistEntry>) = updateItems(newItems)

    /** The scrollbar sections of the items are now [sections]. */
    @JvmName("applyDecorations")
    protected fun setDecorations(sections: List<dralalio.launcher.scrollbar.SectionedItemList.Section>) {
        decorations = sections
        markRefreshIfInManager()
    }

    /** The title of the page's toolbar; null when it has none. */
    open fun getTitle(): common.ScreenTitle? = null

    open fun register() {
        // The scrollbar refresh is marked only when this page is already the manager's screen, but
        // the rows below are pushed either way.
        markRefreshIfInManager()
        host.themeHelper.attach(this)
        manager.addItems(items, true)
    }

    protected open val isDraggable get() = false

    open val canExpand: Boolean
        get() = false

    open fun isAllowed(): Boolean = true

    open fun onClick(v: View) {}

    /** A row was dragged from [from] to [to]; true when the page moved it */
    open fun canMove(from: Int, to: Int): Boolean {
        return false
    }

    open fun onFocus(v: View) {}

    open fun onLongClick(v: View): Boolean {
        return false
    }

    open fun canBeRemoved(): Boolean {
        // With a parent this defers to setScreenDefault on the parent; a top-level page asks only
        // whether the default screen is shown.
        return if (parent != null) manager.setScreenDefault(parent) else manager.isAtDefaultScreen()
    }

    open fun detach() {
        // Once cancelled the scope stays cancelled, so coroutines launched on it after detach
        // never run; attach does not renew it.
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
        // Read once before the loop so every replaced row is notified the same way.
        val wasInManager = isInManager()
        for (i in 0 until items.size) {
            val item = items[i]
            if (item !is AppRow || !packages.contains(item.getInfo().packageUser)) continue
            // Rebuild the entry for an app whose package changed
            items[i] = host.appRowFactory.createBlacklistEntry(host, item)
            if (wasInManager) manager.onKeyEvent(i)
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
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbstractLauncherItem) return false
        // Pages are equal when they hold the very same item instance; the registry's contains and
        // remove rely on this.
        return item === other.item
    }

    override fun hashCode() = Objects.hash(item)

    override fun toString() = "AQb/wh61duYceEYBbp8[$item]"
}
