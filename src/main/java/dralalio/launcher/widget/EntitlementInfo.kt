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
        // Falls back to the provider's class name when there is no label.
        val label = info.loadLabel(context.packageManager) ?: info.provider.className
        val density = context.resources.displayMetrics.density
        // Width is always 100 percent; height is stored in dp, e.g. minHeight 220 px at density
        // 2.75 gives 80.
        val row = WidgetInfo(
            id = 0,
            packageName = info.provider.packageName,
            className = info.provider.className,
            user = app.analytics2.getSerialNumber(info.profile),
            timeStamp = System.currentTimeMillis(),
            widgetId = widgetId,
            label = label,
            normalizedLabel = normalize(label),
            width = FULL_WIDTH_PERCENT,
            height = (info.minHeight / density).toInt(),
            alignment = alignMode,
            flags = flags
        )
        // Stores the row; the table numbers it, and the row is found again by its time stamp.
        val widgets = app.database.widgetDao
        widgets.insert(row)
        // The id stays 0 when no row with that time stamp is found.
        row.id = widgets.getIdByTimeStamp(row.timeStamp) ?: 0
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
