package app.launcher

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.CoroutineScope

/** Records that [entry] was opened at the time of [delay], and lets the sorted item lists be made again. */
internal class LogOpenItemCoroutine(
    private val delay: MutableDelay,
    private val entry: ItemInfo,
    private val launcher: AppComponent
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        entry.lastOpened = delay.timestamp
        launcher.shareModel.invalidateSorted()
    }
}
