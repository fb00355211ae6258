package app.launcher

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.launch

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

    /** The component the page reads its items from. */
    protected val launcher: AppComponent
        get() = host

    /** The rows of the page. */
    protected val itemList: MutableList<BlacklistEntry>
        get() = items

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
        host.preferenceStore2.addChangeListener { _, _ -> onAppListChanged(host.preferenceStore2) }
    }

    open fun onAppListChanged(store: PreferenceStore) {}

    open fun onViewShown(view: android.view.View?) {}

    /** Builds the rows of the page; runs when the page is attached. */
    open suspend fun updateHsiListAndScrollbarAsync() {}

    override fun attach() {
        super.attach()
        scope.launch(kotlinx.coroutines.Dispatchers.Main) { updateHsiListAndScrollbarAsync() }
    }

    /** Shows [newItems] as the rows of the page (on the main thread). */
    fun setItemsAndSections(newItems: List<BlacklistEntry>) {
        items = ArrayList(newItems)
        if (isInManager()) manager.addItems(items, true)
    }

    fun updateHsiList(newItems: List<BlacklistEntry>) = setItemsAndSections(newItems)

    fun setDecorations(sections: List<dralalio.launcher.scrollbar.SectionedItemList.Section>) {
        decorations = sections
    }
}
