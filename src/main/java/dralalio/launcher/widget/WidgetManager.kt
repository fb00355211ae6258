package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetProviderInfo
import app.launcher.AppEntry
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetManager() {

	private suspend fun requestCreateWidget(entry: AppEntry?, info: AppWidgetProviderInfo) {
		val feed = when (entry) {
			null -> settings.currentFeed
			else -> {
				// Falls back to the current feed when none is bound for the entry
				withContext(Dispatchers.IO) {
					settings.bindFeed(feed = entry.info, false)
				} ?: settings.currentFeed
			}
		}
		finishWidgetCreation(
			info = info,
			feed = feed,
		)
	}

	// Asks whether a favorite should be replaced before the widget is created
	private class ReplaceFavoritesDialogAction(
		private val entry: WidgetRequest,
		private val manager: WidgetManager,
		private val activity: Activity?,
	) : (ActionDialog.Builder) -> Unit {
		override fun invoke(builder: ActionDialog.Builder) {
			builder.run {
				title = R.string.dialog_widgets_favorites_replace_title
				setMessage(R.string.dialog_widgets_favorites_replace_text)
				addPositiveButton(R.string.dialog_widgets_favorites_replace_positive) { _, _ ->
					manager.finishWidgetCreation(
						info = entry.info,
						feed = entry.feed,
						configure = entry.allowConfigure,
						false,
						entry.placement,
						activity = activity,
					)
				}
				addNegativeButton(R.string.dialog_widgets_favorites_replace_negative)
			}
		}
	}

}
