/*
 * Wraps a search rebuild as a suspend function; each call reads the query's current value and
 * builds items from the screen's results in the given scope.
 */
package app.launcher

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class HsiListUpdateContinuation(
    private val searchScreen: SearchScreen,
    private val query: AtomicReference<String?>
) : suspend (CoroutineScope) -> List<ListItemBase>? {

    override suspend fun invoke(scope: CoroutineScope): List<ListItemBase>? {
        return searchScreen.buildSearchItems(query.get() as String, searchScreen.results, scope)
    }
}
