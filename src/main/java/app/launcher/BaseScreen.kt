package app.launcher

import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.SectionedItemList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A page of the launcher's list (all apps, search, settings pages, previews ...).
 *
 * @param values the list change kinds the page follows (see [FilteredListObserver]); none by default
 * @param parent the page this one was opened from, if any
 */
abstract class BaseScreen(
    host: AppComponent,
    item: PageType,
    values: Array<Int?> = emptyArray(),
    parent: AbstractLauncherItem? = null
) : AbstractLauncherItem(host, item, values, parent) {

    /** The component the page belongs to */
    val component: AppComponent get() = host

    /** The sections the scrollbar shows for the page's rows */
    var displaySections: List<SectionedItemList.Section>
        get() = decorations
        set(value) {
            decorations = value
        }

    /** Whether the page's rows have a check box */
    open val isCheckable: Boolean get() = false

    /** The summary the page's toolbar shows, none by default */
    open fun getSelectionSummary(): ItemFlags? = flags

    /** The button the page shows (such as "done"), none by default */
    open val decorationState: FabImage? get() = null

    /** Makes sure the page's rows are there; false when they are only being built now */
    open fun ensureLoaded(): Boolean {
        // With rows present, returns true without rebuilding. Otherwise it starts an asynchronous
        // build and returns false, and the rows arrive later.
        if (items.isNotEmpty()) return true
        notifySelectionChanged()
        return false
    }

    /** The page's view was bound */
    open fun onBind(view: View) {}

    /** Builds the page's rows and sections (off the main thread) */
    open suspend fun collectSelection() {}

    /** The selection changed: the rows are built again and the list shows them */
    fun notifySelectionChanged() {
        // collectSelection runs on the scope's dispatcher; only the list update is switched to
        // Main.
        scope.launch {
            collectSelection()
            withContext(Dispatchers.Main) {
                markRefreshIfInManager()
                // Rows are pushed to the list only while the page is in the manager.
                if (isInManager()) manager.addItems(items, true)
            }
        }
    }

    /** The entries the page offers, out of [list]; all by default */
    open fun filterEntries(list: List<AppEntry>): List<AppEntry> = list

    /** [filterEntries] for a page whose rows hold at most [limit] suggestions (the filter keeps them all) */
    fun filterEntries(list: List<AppEntry>, limit: Int): List<AppEntry> = filterEntries(list)

    /** The rows are stale: they are built again when the page is shown */
    fun invalidateCache() = markNeedsRefresh()

    /** Leaves the page for the home page (the default screen opens this selection page itself) */
    fun closeSearch() {
        manager.openFabState()
    }

    /** The component the page reads its items from. */
    protected val launcher: AppComponent
        get() = host

    /** The icon of the search button while the page is shown (none: the button is hidden). */
    open val searchBarValue: FabImage?
        get() = null

    open val isActive: Boolean
        get() = false

    open val isHeaderEnabled: Boolean
        get() = true

    open val hasSearchBar: Boolean
        get() = false

    /** Follows the changes of the installed apps: [onAppListChanged] runs on each. */
    protected fun setupViews() {
        // Each call adds another listener, and none is removed in this class.
        host.preferenceStore2.addChangeListener { _, _ -> onAppListChanged(host.preferenceStore2) }
    }

    open fun onAppListChanged(store: PreferenceStore) {}

    open fun onViewShown(view: android.view.View?) {}

    /** Builds the rows of the page ([updateHsiListAndScrollbarAsync]) when the page is attached. */
    override fun attach() {
        super.attach()
        // Rows are built on Main, after super.attach has run.
        scope.launch(kotlinx.coroutines.Dispatchers.Main) { updateHsiListAndScrollbarAsync() }
    }

    /** Shows [newItems] as the rows of the page (on the main thread). */
    fun setItemsAndSections(newItems: List<BlacklistEntry>) {
        // Copied, so later changes to newItems don't alter the page's rows.
        items = ArrayList(newItems)
        if (isInManager()) manager.addItems(items, true)
    }

    /** The icon of the page's action-bar button; none by default. */
    open fun createActionBarConfig(): AlphaDrawable? = null

    /** Whether the page is still loading (the list shows its busy state). */
    open fun isBusy(): Boolean = false

    /** An item of the page was chosen: goes back to the page this one was opened from; true when it did. */
    open fun handleSelection(): Boolean = canBeRemoved()
}
