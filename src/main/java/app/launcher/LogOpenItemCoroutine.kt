package app.launcher

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records in the Oc table that [entry] was opened at the time of [delay]; the usage ranking
 * (MostUsedApps) counts these rows.
 */
internal class LogOpenItemCoroutine(
    private val delay: MutableDelay,
    private val entry: ItemInfo,
    private val launcher: AppComponent
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The write runs on the IO dispatcher. A failure is only reported, so the ranking below is
        // still invalidated.
        withContext(Dispatchers.IO) {
            try {
                launcher.database.openHelper.writableDatabase.execSQL(
                    "INSERT OR REPLACE INTO Oc (date, item_id, item_type, flags) VALUES (?, ?, ?, 0)",
                    arrayOf<Any>(delay.timestamp, entry.itemId, entry.itemType)
                )
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
        }
        // This runs after the insert has finished, so the re-sort can see the new row.
        launcher.shareModel.invalidateSorted()
    }
}
