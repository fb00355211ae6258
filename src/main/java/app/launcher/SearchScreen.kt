/*
 * Builds the search result list for the typed query and for the empty query. Setting query records
 * the previous text and launches a rebuild on the main dispatcher. updateHsiListAndScrollbarAsync
 * takes a snapshot of the text, may wait, does the work on Dispatchers.Default and shows the list
 * only if the query is still the same. buildSearchItems ranks visible and hidden widget-feed
 * entries by where the query occurs in their label, then appends Sesame shortcut, quick-search and
 * suggestion results, and Sesame's onComplete callback stores newer results and starts another
 * rebuild.
 */
package app.launcher

import android.text.TextUtils
import dralalio.launcher.core.AppComponent
import dralalio.launcher.sesame.SesameShortcutInfo
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SearchScreen(host: AppComponent, prefChangeManager: HomeScreen) :
    BaseScreen(host, PageType.SEARCH, arrayOf(9), prefChangeManager),
    SuggestOnComplete {
    var query: String
        get() = queryText
        set(value) {
            // The old text is kept so the debounce can tell a one-character extension from other
            // edits.
            previousQueryText = queryText
            queryText = value
            onQueryChanged()
        }

    private val headerItem: AppListAdapter = AppListAdapter(host, host.preferenceStore.appsTitle)
    private val dataSource: AppDataSource = host.dataSource
    private val normalizer: LabelFormatter = LabelFormatter(host)
    /**
     * Latest Sesame results accepted by onComplete, replaced only under the rule checked there.
     */
    internal var results: SearchResults? = null
    private var queryText: String = ""
    private var previousQueryText: String = ""

    /** The query changed: the results are built for it. */
    private fun onQueryChanged() {
        scope.launch(Dispatchers.Main) { updateHsiListAndScrollbarAsync() }
    }

    /** Sesame sent more results for the query: the list is built again with them. */
    private fun onResultsChanged() {
        scope.launch(Dispatchers.Main) { updateHsiListAndScrollbarAsync() }
    }

    /**
     * Returns null when scope is cancelled at either check, so a stale build stops before or after
     * the Sesame search. The list runs: header, visible matches, hidden matches, Sesame shortcuts,
     * at most one quick-search entry, suggestions from syncResults, then a rate card. Only the
     * item right after the header gets SE_HI_OPEN_HOTKEY, and hidden matches always get
     * SE_HI_HIDDEN. For example, with no visible matches and one hidden match, the hidden match
     * takes index 1 and no later item gets the hotkey highlight.
     */
    internal fun buildSearchItems(
        queryInput: String,
        syncResults: SearchResults?,
        scope: CoroutineScope,
    ): List<ListItemBase>? {
        val queryLower = normalizer.normalize(queryInput)
        // The length is taken after normalizing, so this decides prefix-only matching on the
        // normalized text.
        val isSingleChar = queryLower.length == 1

        val widgetMatches = ArrayList<RankedMatch>()
        for (item in dataSource.widgetFeed.entries) {
            matchItem(item, queryLower, isSingleChar)?.let(widgetMatches::add)
        }
        // Ascending by rank, so labels where the query occurs earlier come first.
        widgetMatches.sort()

        val appMatches = ArrayList<RankedMatch>()
        for (item in dataSource.widgetFeed.hiddenEntries) {
            matchItem(item, queryLower, isSingleChar)?.let(appMatches::add)
        }
        appMatches.sort()

        if (!scope.isActive) {
            return null
        }

        // Single-character queries skip Sesame entirely. The completion callback is passed only
        // when the raw input has two or more characters.
        val bridgeResults = if (isSingleChar) {
            null
        } else {
            host.drawerController.search(
                query = queryInput,
                onComplete = if (queryInput.length >= 2) this else null,
            )
        }

        if (!scope.isActive) {
            return null
        }

        val items = ArrayList<ListItemBase>()
        items.add(headerItem)
        // Index 1 is the one slot that earns SE_HI_OPEN_HOTKEY.
        val hiddenStart = items.size

        for (match in widgetMatches) {
            items.add(
                ResultItem(
                    host = host,
                    info = match.info,
                    highlightType = if (items.size == hiddenStart) {
                        HighlightState.SE_HI_OPEN_HOTKEY
                    } else {
                        HighlightState.SE_HI_NONE
                    },
                ),
            )
        }

        for (match in appMatches) {
            items.add(
                ResultItem(
                    host = host,
                    info = match.info,
                    highlightType = HighlightState.SE_HI_HIDDEN,
                ),
            )
        }

        bridgeResults?.shortcutResults
            ?.mapNotNull(::lookupShortcut)
            ?.forEach { shortcutInfo ->
                items.add(
                    ResultItem(
                        host = host,
                        info = shortcutInfo,
                        highlightType = if (items.size == hiddenStart) {
                            HighlightState.SE_HI_OPEN_HOTKEY
                        } else {
                            HighlightState.SE_HI_NONE
                        },
                    ),
                )
            }

        // Only the first quick-search result is used, and only if it resolves to shortcut info.
        bridgeResults?.quickSearchResults?.firstOrNull()?.let(::lookupShortcut)?.let { shortcutInfo ->
            items.add(
                QuickSearchClickHandler(
                    this,
                    component = host,
                    entry = shortcutInfo,
                    highlightState = if (items.size == hiddenStart) {
                        HighlightState.SE_HI_OPEN_HOTKEY
                    } else {
                        HighlightState.SE_HI_NONE
                    },
                ),
            )
        }

        syncResults?.suggestions
            ?.mapNotNull(::lookupShortcut)
            ?.forEach { shortcutInfo ->
                items.add(
                    ResultItem(
                        host = host,
                        info = shortcutInfo,
                        highlightType = if (items.size == hiddenStart) {
                            HighlightState.SE_HI_OPEN_HOTKEY
                        } else {
                            HighlightState.SE_HI_NONE
                        },
                    ),
                )
            }

        // The rate card is left out for single-character queries, as is the Sesame search.
        if (!isSingleChar) {
            items.add(RateAppCard(host, this))
        }

        return items
    }

    /**
     * May return null; every caller drops those shortcuts.
     */
    private fun lookupShortcut(from: SesameShortcut): SesameShortcutInfo? =
        host.drawerController.findInfo(from)

    private fun matchItem(
        itemInfo: ItemInfo,
        query: String,
        isSingleChar: Boolean,
    ): RankedMatch? {
        // A single character only matches at the start of the name
        if (isSingleChar && !itemInfo.label.startsWith(query)) {
            return null
        }

        // The match position is the rank: query "ap" gives "apps" rank 0 and "map" rank 1.
        val score = itemInfo.label.indexOf(query)
        return if (score != -1) {
            RankedMatch(itemInfo, score)
        } else {
            null
        }
    }

    override fun createSearchBarState(): ToolbarConfig {
        return ToolbarConfig(query, true)
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val currentQuery = queryText
        val queryRef = AtomicReference<String?>(currentQuery)
        val listItems = if (currentQuery.isEmpty()) {
            getEmptyQueryHsiList()
        } else {
            // Debounce typing on longer queries, except at power-of-two lengths
            if (currentQuery.length > 4 &&
                (currentQuery.length - 1 and currentQuery.length) != 0 &&
                currentQuery.length - previousQueryText.length == 1
            ) {
                delay(500)
            }
            withContext(Dispatchers.Default, HsiListUpdateContinuation(this, queryRef))
        }
        // a list built for an older query (the empty one built on opening may finish last) is not shown
        if (listItems != null && currentQuery == queryText) {
            updateHsiList(listItems)
        }
    }

    override fun onComplete(results: SearchResults) {
        // Accepted when nothing is stored yet, or when the incoming iteration is higher and its
        // query term differs from the stored one.
        if (this.results == null ||
            this.results!!.iter < results.iter && this.results!!.queryTerm != results.queryTerm
        ) {
            this.results = results
            onResultsChanged()
        }
    }

    /**
     * The backing fields are assigned directly, so clearing does not go through the setter and
     * starts no rebuild.
     */
    override fun clearNeedsRefresh() {
        super.clearNeedsRefresh()
        if (!TextUtils.isEmpty(queryText)) {
            host.searchHistory.saveQuery(queryText)
        }

        queryText = ""
        previousQueryText = ""
    }

    internal suspend fun getEmptyQueryHsiList(): List<ListItemBase> {
        return withContext(Dispatchers.Default) {
            val positions = host.recents.positions
            val favorites = host.drawerController.favorites
            val shortcuts = host.drawerController.shortcuts
            val hasRecents = positions.isNotEmpty() || favorites.isNotEmpty()
            // With no recents, favorites or shortcuts the list is empty, not even the header.
            if (!hasRecents && shortcuts.isEmpty()) {
                return@withContext ArrayList<ListItemBase>(0)
            }

            val widgetEntries = dataSource.widgetFeed.items
            val items = ArrayList<ListItemBase>()
            items.add(headerItem)
            val hiddenStart = items.size

            if (hasRecents) {
                // Favorites follow positions, so an index below positions.size marks a recent
                // entry for SE_HI_RECENTLY_INSTALLED. Entries already in widgetEntries are
                // skipped.
                val recentItems = (positions + favorites).mapIndexedNotNull { index, position ->
                    host.homeScreen
                        .getEntry(position, true)
                        ?.takeUnless(widgetEntries::contains)
                        ?.let { entry ->
                            ResultItem(
                                host = host,
                                info = entry,
                                highlightType = if (index < positions.size) {
                                    HighlightState.SE_HI_RECENTLY_INSTALLED
                                } else {
                                    HighlightState.SE_HI_NONE
                                },
                            )
                        }
                }
                items.addAll(recentItems)
            }

            for (shortcut in shortcuts) {
                // The highlight is chosen before the lookup, and a shortcut that fails to resolve
                // is skipped without taking a slot.
                val highlightType = if (items.size == hiddenStart) {
                    HighlightState.SE_HI_OPEN_HOTKEY
                } else {
                    HighlightState.SE_HI_NONE
                }
                val shortcutInfo = lookupShortcut(shortcut) ?: continue
                items.add(
                    ResultItem(
                        host = host,
                        info = shortcutInfo,
                        highlightType = highlightType,
                    ),
                )
            }

            items
        }
    }

    class RankedMatch(
        val info: ItemInfo,
        private val rank: Int,
    ) : Comparable<RankedMatch> {
        /**
         * Ranks come only from indexOf results of zero or more, so the difference fits in an Int.
         */
        override fun compareTo(other: RankedMatch): Int {
            return rank - other.rank
        }
    }
}
