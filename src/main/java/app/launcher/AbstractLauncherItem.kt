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

    /** Builds the page's rows (and its scrollbar sections); run when the page is attached. Pages with fixed rows keep theirs. */
    open suspend fun updateHsiListAndScrollbarAsync() {}

    /** Shows [newItems] as the page's rows. */
    protected fun setHsiList(newItems: List<ListItemBase>) {
        items = ArrayList(newItems)
        if (isInManager()) manager.addItems(items, true)
    }

    /** The page's scrollbar sections. */
    @JvmName("applyDecorations")
    protected fun setDecorations(sections: List<dralalio.launcher.scrollbar.SectionedItemList.Section>) {
        decorations = sections
        markRefreshIfInManager()
    }

    /** The title of the page's toolbar; null when it has none. */
    open fun getTitle(): common.ScreenTitle? = null

    /** The home activity was resumed while the page is shown. */
    open fun onResume() {}

    /** The home activity was paused while the page is shown. */
    open fun onPause() {}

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
