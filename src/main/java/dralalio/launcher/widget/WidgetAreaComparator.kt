package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo

// Orders widget providers by their default size, the largest first.
object WidgetAreaComparator : Comparator<AppWidgetProviderInfo> {
    /**
     * Example: 250×110 (27,500) comes before 110×110 (12,100).
     */
    override fun compare(first: AppWidgetProviderInfo, second: AppWidgetProviderInfo): Int =
        (second.minWidth * second.minHeight).compareTo(first.minWidth * first.minHeight)
}
