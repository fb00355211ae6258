package dralalio.launcher.settings

import dralalio.launcher.widget.ResizableWidgetCell
import kotlinx.coroutines.CoroutineScope

// Coroutine body that reapplies the cell's resize and then persists its flags.
internal class RunCommandAndRefreshCoroutine(
    private val cell: ResizableWidgetCell
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cell.applyResizeToHost()
        // Persisting runs only after applyResizeToHost returns, so an exception there skips saving
        // the flags.
        cell.persistFlags()
    }
}
