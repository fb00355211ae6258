/*
 * Runs the shortcut load on the IO dispatcher, then marks the manager initialized and tells it
 * whether a reload was flagged.
 */
package dralalio.launcher.shortcut

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load shortcuts from all packages, then report the outcome to the manager. */
internal class LoadAllNscCoroutine2(private val shortcutManager: ShortcutManager) : suspend (CoroutineScope) -> Unit {

    val manager: ShortcutManager
        get() = shortcutManager

    override suspend fun invoke(scope: CoroutineScope) {

        // Starts as false. Only an exact true set by the inner loader reaches markInitialized as
        // true, and null counts as false.
        val reloadHack = AtomicReference<Boolean?>(false)

        withContext(Dispatchers.IO, LoadAllNscInnerCoroutine(this, reloadHack))
        // Runs only after withContext returns, meaning once the IO load has finished.
        shortcutManager.markInitialized(reloadHack.get() == true)
    }

}
