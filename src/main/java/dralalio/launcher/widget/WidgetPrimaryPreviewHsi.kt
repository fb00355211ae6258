/*
 * A widget-picker list entry for one app and its widget providers, sorted so that the first
 * provider drives the preview. A click binds that provider at once when it is the only one, or
 * opens a group screen listing all of them. Binding sets the preview height right away, clears the
 * old content, then loads the text and images on the IO dispatcher. It applies them through a weak
 * holder reference only if the job is still active.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.view.View
import app.launcher.AppListAdapter2.BaseViewHolder
import app.launcher.ListItemBase
import app.clamp
import app.format
import app.launcher.logError
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.ViewUtil
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetPrimaryPreviewHsi(
    launcher: AppComponent,
    private val model: PrimaryWidgetPreviewScreen,
    private val appInfo: ApplicationInfo,
    providers: List<AppWidgetProviderInfo>,
    private val icon: IconBitmapFactory,
) : ListItemBase(launcher, 17) {

    private val providers = providers.sortedWith(WidgetAreaComparator)
    /**
     * first() throws NoSuchElementException on an empty list, so providers must hold at least one
     * entry.
     */
    private val providerInfo = this.providers.first()
    private val label = appInfo.loadLabel(model.packageManager)

    val title = model.previewLoader.format(label)

    override val scrollbarState: ListItem = AlphabetSection(title)

    override fun onItemClick(holder: BaseViewHolder, view: View) {
        when {
            providers.size == 1 -> {
                launcher.widgetHost.bindWidget(providerInfo, model.previewItem)
            }
            else -> {
                val widgetGroup = WidgetGroupScreen(launcher, model.previewItem, this.providers)
                launcher.modelManager.setScreenDefault(widgetGroup)
            }
        }
    }

    override fun onBindViewHolderInternal(h: BaseViewHolder) {
        require(h is WidgetItemView)
        val favLayout = launcher.favoritesLayout
        val scaleH = providerInfo.minHeight * favLayout.getScale()
        // Height-to-width ratio, with the divisor floored at 1 so a zero width cannot divide by
        // zero.
        val cellV = scaleH / (providerInfo.minWidth * favLayout.getScale()).coerceAtLeast(1F)
        // E.g. minHeight 200, minWidth 100, scale 1: scaleH 200, cellV 2, height 200*0.25*2 = 100,
        // then clamped to the model's min and max.
        ViewUtil.setHeight(
            h._preview,
            (scaleH * 0.25 * cellV.coerceAtLeast(1F))
                .toInt().clamp(model.minHeightPx, model.maxHeightPx)
        )

        // The weak reference keeps the pending job from holding the holder; if it is collected,
        // binding is skipped.
        val ref = WeakReference(h)
        // Clearing first stops a recycled holder from showing the previous item's preview while
        // the load runs.
        h.clearPreview()
        h.setLoadJob(launcher.launch {
            val data = withContext(Dispatchers.IO) {
                val quantity = context.resources.getQuantityString(
                    R.plurals.widgets_amount,
                    providers.size,
                    providers.size,
                )

                // widget preview image
                val preview = try {
                    // Falls back to the provider icon when there is no preview image; on any
                    // exception it logs and binds a null preview.
                    providerInfo.loadPreviewImage(context, 0) ?: providerInfo.loadIcon(context, 0)
                } catch (e: Exception) {
                    e.logError()
                    null
                }

                // app icon
                val badgeState = providerInfo.profile
                val iconBase = appInfo.loadIcon(model.packageManager)
                val appIcon = this@WidgetPrimaryPreviewHsi.icon.applyBadge(
                    base = iconBase,
                    state = badgeState,
                )

                PreviewData(label, quantity, preview, appIcon)
            }

            // A cancelled job skips binding, so stale data never lands on a rebound holder.
            if (isActive) {
                (ref.get() as? WidgetItemView)?.bind(
                    title = data.label,
                    variableText = data.quantityText,
                    appPreviewImage = data.preview,
                    secondaryIcon = data.icon,
                )
            }
        })
    }

    companion object

    private class PreviewData(
        val label: CharSequence,
        val quantityText: CharSequence,
        val preview: Drawable?,
        val icon: Drawable,
    )
}
