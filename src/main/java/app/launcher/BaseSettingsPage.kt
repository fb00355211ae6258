/*
 * Keeps a mutable copy of a list of app entries as the page's selection, lets rows toggle entries
 * and, on reorderable pages, drag them, and rebuilds the visible rows from that selection.
 * Subclasses receive the selection through applySelection, which runs on the first ensureLoaded
 * call and after every click. updateHsiListAndScrollbarAsync calls collectSelection, which builds
 * the sectioned rows on a background dispatcher and then writes items, displaySections and
 * scrollOffset. canMove keeps items and selected in step by swapping both lists and telling the
 * adapter.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.IconItem
import dralalio.launcher.scrollbar.ItemKind
import dralalio.launcher.scrollbar.ScrollbarSections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class BaseSettingsPage(
    component: AppComponent,
    pageType: PageType,
    private val allItems: List<AppEntry>,
    private val reorderable: Boolean,
    private val singleSelection: Boolean = false
) : BaseScreen(component, pageType, arrayOf(4, 9)) {
    private val enabled = true
    private var expanded = false
    private val suggestions: List<BlacklistEntry> = emptyList()
    /**
     * The selection starts as a new list holding every entry of allItems, so adding or removing
     * entries leaves allItems itself unchanged.
     */
    private val selected = allItems.toMutableList()
    private val decoration = FabImage(context, R.drawable.ic_done_24dp)

    private val selectedSection = IconItem(
        icon = ContextColors.tint(context, R.drawable.ic_done_24dp),
        label = component.context.getString(R.string.section_current_selection),
        kind = ItemKind.SELECTED
    )
    /**
     * Taken from the suggestion limit in collectSelection: with 12 suggestions and selection
     * disabled it becomes 8, otherwise it equals the suggestion count.
     */
    var scrollOffset = 0
        private set

    /** The adapter of the list that shows the page */
    private val adapter: AppListAdapter2 get() = manager.adapter
    private val suggestionsSection = IconItem(
        icon = ContextColors.tint(context, R.drawable.ic_light_bulb_24dp),
        label = component.context.getString(R.string.add_favorites_suggestions_title),
        kind = ItemKind.SUGGESTIONS
    )

    // A page whose rows are dragged (the favorites) shows its selection in its own order.
    protected open fun sortItems(items: List<AppEntry>): List<AppEntry> =
        filterEntries(if (reorderable) items else items.sortedWith(SelectionOrderComparator), 8)

    abstract fun applySelection(selected: List<AppEntry>)

    open fun getSuggestions(): List<BlacklistEntry> = suggestions

    open val selectionEnabled: Boolean
        get() = expanded

    override fun getSelectionSummary(): ItemFlags {
        val n = selected.size
        val text = component.context.resources.getQuantityString(R.plurals.select_apps, n, n)
        return ItemFlags(text)
    }

    private var loaded: Boolean = false

    /**
     * The first call only marks the page loaded, hands the current selection to applySelection and
     * returns false; every later call returns the base class result.
     */
    override fun ensureLoaded(): Boolean {
        if (!loaded) {
            loaded = true
            applySelection(selected)
            return false
        }
        return super.ensureLoaded()
    }

    override val decorationState: FabImage
        get() = decoration

    override fun onClick(view: View) {
        super.onClick(view)
        applySelection(selected)
    }

    open fun getEnabled(): Boolean = enabled

    open fun canSelect(entry: AppEntry): Boolean = true

    val selectedApps: List<AppEntry>
        get() = selected

    /** The page's rows are built from the selection ([collectSelection]) and shown. */
    override suspend fun updateHsiListAndScrollbarAsync() {
        collectSelection()
        setItemsAndSections(items)
        markRefreshIfInManager()
    }

    // Builds the list sections off the main thread, then publishes them together with the scroll offset.
    override suspend fun collectSelection() {
        // Snapshots are taken before switching threads, so the background block never reads the
        // live selection that setItemSelected changes.
        val entries = ArrayList(selected)
        val suggestions = ArrayList(getSuggestions())
        val (sections, offset) = withContext(Dispatchers.Default) {

            // With selection disabled and 12 suggestions this yields 8; with no suggestions, or
            // with selection enabled, it is simply suggestions.size.
            val suggestionsLimit = if (!selectionEnabled && suggestions.isNotEmpty()) 8 else suggestions.size

            val top8 = ArrayList(entries.sortedWith(SelectionOrderComparator)).take(8)

            val selectedFiltered: List<ListEntry> =
                sortItems(entries)
                    .map { TouchBoundsItem(host, it, this@BaseSettingsPage, isChecked = true, wideBounds = false, isHandleVisible = reorderable) }

            val top8Filtered: List<ListEntry> =
                top8
                    .map { TouchBoundsItem(host, it, this@BaseSettingsPage, isChecked = true, wideBounds = false, isHandleVisible = reorderable) }

            val maxSection = if (!selectionEnabled) 16 else {
                if (suggestions.isNotEmpty()) 8 else selectedFiltered.size
            };
            val bestList = selectedFiltered
            // The section list is sized to the row count and filled in the order sortItems
            // produced.
            val sections = dralalio.launcher.scrollbar.SectionedItemList(host, bestList.size).apply { bestList.forEach(::addItem) }
            sections to suggestionsLimit
        }

        // These fields are written only after withContext returns, so items and displaySections
        // change together once the background work is done.
        items = sections.items
        displaySections = sections.displaySections
        scrollOffset = offset
    }

    /**
     * Re-selecting an entry already present changes nothing, and no notification is sent unless
     * the list actually changed. In single-selection mode, selecting clears the list first, so one
     * entry remains afterwards, and deselecting does nothing.
     */
    fun setItemSelected(entry: AppEntry, isSelected: Boolean) {
        var needsRefresh = false
        if (isSelected) {
            if (singleSelection) {
                selected.clear()
                needsRefresh = true
            }
            if (!selected.contains(entry)) {
                selected.add(entry)
                needsRefresh = true
            }
            if (needsRefresh) {
                notifySelectionChanged()
            }
            return
        }
        if (!singleSelection) {
            val removed = selected.remove(entry)
            if (removed) {
                notifySelectionChanged()
            }
        }
    }

    /**
     * Both rows must be AppRow entries present in the selection before anything moves. For
     * example, dragging row 2 onto row 3 swaps items[2] with items[3], swaps the two entries'
     * positions in selected, and reports the move to the adapter.
     */
    override fun canMove(from: Int, to: Int): Boolean {
        if (!reorderable) {
            return false
        }
        val fromAppRow = (items[from] as? AppRow ?: return false)
        val toAppRow = (items[to] as? AppRow ?: return false)
        val fromIndex = selected.indexOf(fromAppRow.entry)
        val toIndex = selected.indexOf(toAppRow.entry)
        if (!selected.contains(fromAppRow.entry) || !selected.contains(toAppRow.entry)) {
            return false
        }

        java.util.Collections.swap(items, from, to)
        java.util.Collections.swap(selected, fromIndex, toIndex)
        adapter.notifyItemMoved(from, to)
        return true
    }

    companion object
}
