/*
 * Builds a text report of app usage counts off the main thread and shows it in a share dialog. The
 * class is itself a suspend function of a CoroutineScope, so an instance can serve as a coroutine
 * block.
 */
package dralalio.launcher.util

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShowUsageDumpContinuation(internal val launcher: AppComponent) : suspend (CoroutineScope) -> Unit {

  /** The component the dump is shared from. */
  val component: AppComponent
    get() = launcher

  override suspend fun invoke(scope: CoroutineScope) {
    // Filtering, sorting and string building run on Dispatchers.Default; the dialog is shown only
    // after returning to the caller's context.
    val dump = withContext(Dispatchers.Default) {
      val launcherApps = launcher.shareModel.apps
      // Apps with a usage count of zero count as rarely used.
      val atLeastOccasionallyUsed = launcherApps.filter { it.row != 0 }.sortedWith(ReverseLabelComparator())
      val usageThreshold = launcher.mediator.getHighUsageCount()
      // Non-zero apps above the threshold count as often used and the rest as occasionally used;
      // for example, 10 non-zero apps with 3 above the threshold give often 3 and occasionally 7.
      val offenUsed = atLeastOccasionallyUsed.count { it.row > usageThreshold }
      atLeastOccasionallyUsed.joinToString(
          separator = "\n",
          prefix = "Number of ... used apps: \noften: $offenUsed \noccasionally: ${atLeastOccasionallyUsed.size - offenUsed}" +
              "\nrarely: ${launcherApps.size - atLeastOccasionallyUsed.size}" +
              "\n\nAt least occasionally used (usage > $usageThreshold means often used):\n"
      ) { "${it.row} $it" }
    }
    val title = launcher.context.getString(R.string.dialog_debug_dump_usage)
    launcher.dialogManager.show(content = ShareDialogAction(this, title, dump))
  }
}
