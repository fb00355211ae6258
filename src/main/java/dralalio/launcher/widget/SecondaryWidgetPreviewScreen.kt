/*
 * Shows the widget providers of one app as a list of previews, headed by that app's label. The
 * label is resolved once at construction, and the list is built on a background dispatcher, then
 * applied to the screen after the suspend call resumes on the caller's context.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarList
import app.launcher.AppListAdapter
import app.launcher.BaseScreen
import app.launcher.ItemInfo
import app.launcher.PageType
import common.ScreenTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecondaryWidgetPreviewScreen(
        launcher: AppComponent,
        val previewItem: ItemInfo?,
        private val widgetInfos: List<AppWidgetProviderInfo>
) : BaseScreen(launcher, PageType.WIDGET_PREVIEW_SECONDARY, emptyArray()) {

    // The label of the app whose widgets are listed (the list's header).
    private val appLabel: CharSequence = widgetInfos.firstOrNull()?.let {
        // Only the first provider's package is looked up, so all entries are assumed to share one
        // app; an empty list gives an empty label.
        try {
            context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(it.provider.packageName, 0))
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            // An uninstalled package falls back to its raw package name.
            it.provider.packageName
        }
    } ?: ""

    val itemWidth = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height)
    val itemHeight = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_max_height)

    override fun getTitle(): ScreenTitle {
        return ScreenTitle(context.getText(R.string.pref_custom_widget_add))
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Builds the header and one entry per widget provider off the main thread
        val s = withContext(Dispatchers.Default) {
            val s = ScrollbarList(launcher, 30)
            s.addItem(AppListAdapter(launcher, appLabel))
            for (wi in widgetInfos) {
                // One preview per provider, in the given order, after the header.
                s.addItem(WidgetSecondaryPreview(launcher, this@SecondaryWidgetPreviewScreen, wi))
            }
            s
        }
        // Items are set before decorations, both outside the background block.
        setHsiList(s.items)
        setDecorations(s.displaySections)
    }
}
