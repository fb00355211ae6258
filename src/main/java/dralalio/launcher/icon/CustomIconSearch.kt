/*
 * Runs the search page for choosing a custom icon, using the groups and icon cache of a
 * SelectCustomIconScreen. Each query starts a SearchCustomIconTask, and its SearchResult is
 * applied in onSearchFinished. Icon lookups are passed straight to the screen. While the page is
 * resumed it holds the app-wide busy flag true, and pausing releases the flag and forgets the
 * query.
 */
package dralalio.launcher.icon

import app.launcher.AbstractLauncherItem
import app.launcher.EventLogger
import app.launcher.ItemInfo
import app.launcher.LabelFormatter
import app.launcher.PageType
import app.launcher.ToolbarConfig
import dralalio.launcher.core.AppComponent

class CustomIconSearch(
    launcher: AppComponent,
    private val iconProvider: SelectCustomIconScreen
) : AbstractLauncherItem(launcher, PageType.CUSTOM_ICON_SEARCH, arrayOf(), iconProvider), IconSource {

    override val header: ToolbarConfig
        get() = ToolbarConfig(searchQuery.orEmpty(), true)

    private val labelFormatter = LabelFormatter(launcher)
    private val busyFlag = launcher.appConfig.isBusy

    private var appliedQuery: String? = null
    private var searchQuery: String? = null
    private var results = mutableListOf<CustomIconViewHolder>()

    fun setSearchQuery(query: String?) {
        searchQuery = query
        // The task gets the current results and the last applied query along with the new query.
        SearchCustomIconTask(host, this, iconProvider.groups, results, appliedQuery, query, labelFormatter)
    }

    fun onSearchFinished(result: SearchCustomIconTask.SearchResult) {
        // A result is dropped if this page is no longer the manager's active settings page, for
        // example after the user has left it.
        if (manager.settings != this) return
        appliedQuery = result.query
        results = result.icons.toMutableList()
        // A separate copy is handed over so that updateResults never shares the results list.
        updateResults(ArrayList(results))
        manager.detach(itemList, anim = false)
    }

    override fun onItemsChanged(
        removed: List<ItemInfo>, added: List<ItemInfo>, modified: List<ItemInfo>
    ) {
    }

    override fun getCachedDrawable(position: Int) = iconProvider.getCachedDrawable(position)

    override suspend fun loadIcon(id: Int) = iconProvider.loadIcon(id)

    override fun attachInfo(itemInfo: IconInfo) = iconProvider.attachInfo(itemInfo)

    override fun onResume() {
        super.onResume()
        busyFlag.value = true
        EventLogger.logScreen(host.preferences, "custom_icon_search")
    }

    override fun onPause() {
        super.onPause()
        busyFlag.value = false

        // Clearing both queries means the next search after resuming starts with no previously
        // applied query.
        searchQuery = null
        appliedQuery = null
    }
}
