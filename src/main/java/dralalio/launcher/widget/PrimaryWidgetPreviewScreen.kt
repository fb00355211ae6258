package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.PackageManager
import app.launcher.BaseScreen
import app.launcher.ItemInfo
import app.launcher.LabelFormatter
import app.launcher.PageType
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The list of the apps that have widgets, one row per app (in the order of their labels);
 * a row opens the app's widgets, or adds the widget when the app has only one. [previewItem] is
 * the item the widget is added for, null for the home widget.
 */
class PrimaryWidgetPreviewScreen(
    launcher: AppComponent,
    val previewItem: ItemInfo?
) : BaseScreen(launcher, PageType.WIDGET_PREVIEW_PRIMARY, emptyArray()), BaseModule.WidgetPreviewCallbacks {

    val packageManager: PackageManager = context.packageManager
    val previewLoader = LabelFormatter(host)

    // Limits of the preview image's height.
    val minHeightPx = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height) / 2
    val maxHeightPx = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height)

    override suspend fun updateHsiListAndScrollbarAsync() {
        val iconFactory = host.iconManager.createIconAdapter()
        // Providers are grouped and sorted off the main thread; only the finished list is set on
        // the screen.
        val list = withContext(Dispatchers.Default) {
            // Keyed by package and user, so the same app in a second profile gets its own row;
            // providers keep the order they were listed in.
            val byApp = LinkedHashMap<Pair<String, android.os.UserHandle>, MutableList<AppWidgetProviderInfo>>()
            for (info in host.widgetHost.getAllInstalledProviders()) {
                byApp.getOrPut(info.provider.packageName to info.profile) { mutableListOf() } += info
            }
            // The app's info comes from its first provider, else from the package manager; an app
            // that is gone by now gets no row. Rows are sorted by title.
            val rows = byApp.mapNotNull { (key, providers) ->
                val appInfo = providers.first().providerInfo?.applicationInfo ?: try {
                    packageManager.getApplicationInfo(key.first, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    return@mapNotNull null
                }
                WidgetPrimaryPreviewHsi(host, this@PrimaryWidgetPreviewScreen, appInfo, providers, iconFactory)
            }.sortedBy { it.title }
            val s = ScrollbarList(host, rows.size)
            for (row in rows) s.addItem(row)
            s
        }
        setHsiList(list.items)
        setDecorations(list.displaySections)
    }

    // Apps were installed or removed: list their widgets again.
    override fun onProvidersChanged() {
        host.launch { updateHsiListAndScrollbarAsync() }
    }

    override fun onResume() {
        super.onResume()
        host.widgetHost.sendPendingRequest(this)
    }

    override fun onPause() {
        super.onPause()
        host.widgetHost.queueRequest(this)
    }

    /**
     * Screens are equal when they are for the same item, or both for the home widget.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is PrimaryWidgetPreviewScreen && previewItem == other.previewItem

    override fun hashCode(): Int = previewItem?.hashCode() ?: 0

    companion object {
        /**
         * Shows the list. Returns true when the caller should open its settings page below it
         * ([openSettingsPage]) and the list could be shown (widgets need the system's widget
         * service, which safe mode turns off).
         */
        fun launch(launcher: AppComponent, previewItem: ItemInfo? = null, openSettingsPage: Boolean = false): Boolean {
            // In safe mode the user is told and no screen is set.
            if (launcher.context.packageManager.isSafeMode) {
                app.launcher.ErrorReporter.showAppNotAvailable(launcher.context)
                return false
            }
            launcher.modelManager.setScreen(PrimaryWidgetPreviewScreen(launcher, previewItem))
            return openSettingsPage
        }
    }
}
