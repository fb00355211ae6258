package dralalio.launcher.notification

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the given installed apps lookup inside a coroutine and hands back its result.
 */
internal class InstalledAppsSearch<T>(
    private val search: () -> T
) : suspend (CoroutineScope) -> T {

    /**
     * The scope is unused; search runs on the calling coroutine's dispatcher.
     */
    override suspend fun invoke(scope: CoroutineScope): T {
        return search()
    }
}
