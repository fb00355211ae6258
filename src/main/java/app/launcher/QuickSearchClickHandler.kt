/*
 * Handles clicks on quick-search results: if the shortcut label differs from the screen's query,
 * it reruns the search on the IO dispatcher and opens a shortcut for the first quick-search match,
 * falling back to the default click otherwise.
 */
package app.launcher

import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.sesame.SesameShortcutInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuickSearchClickHandler(
        private val item: SearchScreen,
        component: AppComponent,
        private val entry: SesameShortcutInfo,
        highlightState: HighlightState
) : ResultItem(component, entry, highlightState) {

    init {
        // Construction throws IllegalArgumentException for any shortcut whose type is not
        // quickSearch.
        require(entry.shortcut.type == "quickSearch")
    }

    override fun onClick(holder: BaseViewHolder, view: View) {

        // the shortcut's label already matches the current query
        if (entry.shortcut.plainLabel == item.query) {
            super.onClick(holder, view)
            return
        }

        serviceLocator.launch {
            val adaptedShortcut = withContext(Dispatchers.IO) {
                val search = serviceLocator.sesameManager.search(item.query)

                // A null search, empty results or no created shortcut leave adaptedShortcut null,
                // which triggers the fallback below.
                search?.quickSearchResults?.firstOrNull()?.let {
                    serviceLocator.sesameManager.getOrCreateShortcut(it)
                }
            }

            if (adaptedShortcut != null)
                adaptedShortcut.onOpen(serviceLocator, view, this@QuickSearchClickHandler, null)
            else
                super.onClick(holder, view)
        }
    }
}
