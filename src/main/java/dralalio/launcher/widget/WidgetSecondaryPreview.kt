/*
 * A list entry for one widget provider: a click binds that provider for the host's preview item,
 * and binding sizes the preview from the provider's minimum size, then loads the label and image
 * on the IO dispatcher. The loading coroutine is handed to the holder through setLoadJob and
 * reaches the holder only through a weak reference.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.view.View
import app.launcher.AppListAdapter2
import app.launcher.IconTextPreference
import app.launcher.ListItemBase
import androidx.core.math.MathUtils
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.ViewUtil
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetSecondaryPreview(
    launcher: AppComponent,
    private val host: WidgetPreviewInfo,
    private val providerInfo: AppWidgetProviderInfo
) : ListItemBase(launcher, 16) {

    override fun onClick(holder: AppListAdapter2.BaseViewHolder, view: View) {
        launcher.widgetHost.bindWidget(providerInfo, host.previewItem)
    }

    override fun bindViewHolder(holder: AppListAdapter2.BaseViewHolder) {
        require(holder is IconTextPreference)
        val favoritesLayout = launcher.favoritesLayout
        val scaledMinHeight = providerInfo.minHeight * favoritesLayout.getScale()
        // The width is floored at 1 so a zero minWidth cannot divide by zero.
        val aspectRatio = scaledMinHeight / max(providerInfo.minWidth * favoritesLayout.getScale(), 1f)
        // E.g. minHeight 100, minWidth 50, scale 1 gives ratio 2, so 100*0.5*2 = 100, clamped
        // between host.itemWidth and host.itemHeight.
        ViewUtil.setHeight(holder.getPreviewView(),
            MathUtils.clamp((scaledMinHeight * 0.5 * max(1f, aspectRatio)).toInt(),
                host.itemWidth, host.itemHeight))
        // A true result here skips loading.
        if (holder.setTextAndIconValid("", null)) return
        val holderRef = WeakReference(holder)
        holder.setLoadJob(launcher.launch {
            val data = withContext(Dispatchers.IO) {
                val label = launcher.labels.createLabel(providerInfo.loadLabel(context.packageManager), providerInfo.profile)
                // The provider icon is used when there is no preview image.
                val icon = providerInfo.loadPreviewImage(context, 0) ?: providerInfo.loadIcon(context, 0)
                return@withContext Pair(label, icon)
            }
            // The result is dropped if the job was cancelled or the holder was collected.
            if (isActive) holderRef.get()?.setTextAndIcon(data.first, data.second)
        })
    }

    companion object
}
