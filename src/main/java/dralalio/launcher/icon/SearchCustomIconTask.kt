/*
 * Searches icon resource names in the background as soon as the task is built, then passes a
 * SearchResult to the callback. search() normalizes and lowercases the input, then filterIcons
 * picks the candidates. If the query contains pathPrefix, it scans the given view holders;
 * otherwise it scans the first category's icons, wrapping each in a new view holder. Each match
 * records where the query occurs in the resource name.
 */
package dralalio.launcher.icon

import dralalio.launcher.core.AppComponent
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.launcher.LabelFormatter

class SearchCustomIconTask(
    private var scope: AppComponent,
    private val callback: CustomIconSearch,
    private val categories: List<IconGroup>,
    private val icons: List<CustomIconViewHolder>,
    private val pathPrefix: String?,
    private val input: String?,
    private val normalizer: LabelFormatter,

    ) {
    init {
        // Search off the calling thread, then hand the result to the callback
        this.scope.launch {
            // The search runs on Dispatchers.Default, and the callback is called only after the
            // search returns.
            val results = withContext(Dispatchers.Default) { search() }
            callback.onSearchFinished(results)
        }
    }

    private fun filterIcons(startOfResourceName: String?, lowercaseQuery: String, iconInfos: List<CustomIconViewHolder>, categories: List<IconGroup>): List<CustomIconViewHolder> {
        val startMatches = mutableListOf<IconMatch>()
        if (lowercaseQuery.isNotEmpty()) {
            // With prefix "ic_", the query "ic_phone" scans the passed view holders, while "phone"
            // scans only categories[0].
            if (!startOfResourceName.isNullOrEmpty() && lowercaseQuery.contains(startOfResourceName)) {
                for (viewHolder in iconInfos) {
                    val iconInfo = viewHolder.iconInfo
                    val index = iconInfo.resourceName.indexOf(lowercaseQuery)
                    if (index != -1) {
                        startMatches.add(IconMatch(viewHolder, index))
                    }
                }
            } else if (categories.isNotEmpty()) {
                for (info in categories[0].icons) {
                    val index = info.resourceName.indexOf(lowercaseQuery)
                    if (index != -1) {
                        startMatches.add(
                            IconMatch(
                                CustomIconViewHolder(scope, callback, info),
                                index
                            )
                        )
                    }
                }
                // Only category matches are sorted, so earlier name positions come first; matches
                // from the holder branch keep the list's order.
                startMatches.sortWith(MatchIndexComparator())
            }
        }
        return startMatches.map { it.icon }
    }

    class IconMatch(var icon: CustomIconViewHolder, var index: Int)

    inner class MatchIndexComparator : Comparator<IconMatch> {
        override fun compare(b1: IconMatch, b2: IconMatch): Int {
            // Both indexes are non-negative string positions. For example, 0 - 3 puts a match at
            // the start of a name before a match at position 3.
            return b1.index - b2.index
        }
    }

    private fun search(): SearchResult {
        // Null or empty input returns an empty result with an empty query and never reaches
        // filterIcons.
        if (input.isNullOrEmpty()) {
            return SearchResult(mutableListOf(), "")
        }

        val normalized = normalizer.normalize(input, false)
        val lowercaseQuery = normalized.lowercase(Locale.getDefault())

        val results = filterIcons(pathPrefix, lowercaseQuery, icons, categories)
        return SearchResult(results, lowercaseQuery)
    }

    class SearchResult(
        val icons: List<CustomIconViewHolder>,

        val query: String
    )
}
