package app.launcher

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class HsiListUpdateContinuation(
    private val searchScreen: SearchScreen,
    private val query: AtomicReference<String?>
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return searchScreen.updateHsiListAndScrollbar(query.get() as String, searchScreen.dataSourceOf(), scope)
    }
}
