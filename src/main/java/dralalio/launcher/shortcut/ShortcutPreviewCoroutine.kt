/*
 * Loads a preview image and a label for a widget pin request on the IO dispatcher, then shows them
 * in the given image and text views. The preview is chosen in this order: a bitmap rendered from
 * the request's preview views, then the provider's preview image, then the provider's icon.
 */
package dralalio.launcher.shortcut

import android.appwidget.AppWidgetProviderInfo
import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.launcher.BitmapIconDrawable
import dralalio.launcher.util.LauncherUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShortcutPreviewCoroutine(
        private val activity: AddItemActivity,
        private val info: AppWidgetProviderInfo,
        private val view: AppCompatImageView,
        private val labelView: TextView
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only the loading runs off the caller's thread. The view updates below run in the
        // caller's context, so launch this on the main thread.
        val (drawable, label) = withContext(Dispatchers.IO) {
            val views = LauncherUtil.getWidgetPreview(AddItemActivity.getPinItemRequest(activity));
            var drawable: Drawable? = null

            if (views != null) {
                val bitmap = LauncherUtil.renderWidgetPreview(
                        activity.appComponent, activity, views, info, 0)
                // If rendering gives no bitmap, the next line falls back to the provider's preview
                // image.
                drawable = bitmap?.let { BitmapIconDrawable(it) }
                drawable = drawable ?: info.loadPreviewImage(activity, 0)
            } else {
                drawable = info.loadPreviewImage(activity, 0)
            }

            drawable = drawable ?: info.loadIcon(activity, 0)
            Pair(drawable, info.loadLabel(activity.packageManager))
        }

        view.setImageDrawable(drawable)
        labelView.text = label
    }
}
