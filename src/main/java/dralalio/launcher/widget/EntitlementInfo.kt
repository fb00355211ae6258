package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.core.AppComponent
import java.text.Normalizer
import java.util.Locale

/**
 * Makes and stores the database row ([WidgetInfo]) of a widget that is being added to the home screen.
 */
internal class EntitlementInfo(private val app: AppComponent) {

    /**
     * @param widgetId the id the widget host allocated for the widget.
     * @param alignMode 0 keeps the widget inside the list's margins, 1 lets it fill the screen's width.
     * @param flags the widget's state flags (see [ResizableWidgetCell.setFlag]).
     */
    fun createWidgetInfo(info: AppWidgetProviderInfo, widgetId: Int, alignMode: Int, flags: Int): WidgetInfo {
        val context = app.context
        val label = info.loadLabel(context.packageManager) ?: info.provider.className
        val density = context.resources.displayMetrics.density
        val row = WidgetInfo(
            widgetId = 0,
            label = info.provider.packageName,
            iconPath = info.provider.className,
            lastUpdate = app.analytics2.getSerialNumber(info.profile),
            duration = System.currentTimeMillis(),
            category = widgetId,
            iconUri = label,
            description = normalize(label),
            minWidth = FULL_WIDTH_PERCENT,
            minHeight = (info.minHeight / density).toInt(),
            columns = alignMode,
            minHeight2 = flags
        )
        // Stores the row; the table numbers it, and the row is found again by its time stamp.
        val widgets = app.database.widgetDao
        widgets.insert(row)
        row.widgetId = widgets.getIdByTimeStamp(row.duration) ?: 0
        return row
    }

    // The label as searched for: lower case, accents removed.
    private fun normalize(label: String): String =
        Normalizer.normalize(label, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(Locale.getDefault())

    private companion object {
        const val FULL_WIDTH_PERCENT = 100
    }
}
