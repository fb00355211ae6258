package dralalio.launcher.util

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.graphics.Point

/** The size (px) a widget is laid out at on the home screen: its minimum size, no wider than the screen. */
class WidgetSizeProvider(private val context: Context) {

    fun getWidgetSize(info: AppWidgetProviderInfo): Point {
        val metrics = context.resources.displayMetrics
        // Example: minWidth 40 and minResizeWidth 250 on a 1080 px wide screen give 250; the
        // result is never below 1.
        val width = info.minWidth.coerceAtLeast(info.minResizeWidth).coerceIn(1, metrics.widthPixels)
        val height = info.minHeight.coerceAtLeast(info.minResizeHeight).coerceIn(1, metrics.heightPixels)
        return Point(width, height)
    }
}
