/*
 * Refreshes all item icons from a suspend call by building a ReinitItemInfoTask of type ALL_ICONS
 * and running its doInBackground step directly.
 */
package dralalio.launcher.icon

import dralalio.launcher.core.ServiceLocator
import app.launcher.ReinitItemInfoTask
import kotlinx.coroutines.CoroutineScope

internal class RefreshIconShapeCoroutine(
    private val locator: ServiceLocator
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    ReinitItemInfoTask(
        locator,
        ReinitItemInfoTask.ReinitType.ALL_ICONS,
        false).doInBackground()
  }
}
