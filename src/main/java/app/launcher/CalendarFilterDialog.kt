/*
 * Fills a multi-choice selection dialog with one checkbox per calendar and turns the result into
 * the stored filter. Each row shows the calendar name, with its account in parentheses when that
 * is non-empty and differs from the name. A row starts checked unless its id is in filteredIds.
 * When the dialog reports the selection, the ids left unchecked are saved as a comma-separated
 * preference, and the calendar events are reloaded.
 */
package app.launcher

import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.dialog.SelectionDialog

/**
 * The list of the device's calendars, each checked unless it is filtered out; the calendars left
 * unchecked are saved as the filter, and the events are read again.
 */
class CalendarFilterDialog(
    private val launcher: FullCoreComponent,
    private val calendarManager: CalendarManager,
    private val calendars: List<CalendarManager.EventSource>,
    private val filteredIds: List<Long>
) : (SelectionDialog<Long>.Builder) -> Unit {

    override fun invoke(builder: SelectionDialog<Long>.Builder) {
        builder.setTitle(R.string.pref_calendar_filter)
        builder.setSingleSelection(false)
        for (calendar in calendars) {
            val name = calendar.name.orEmpty()
            val text = if (calendar.accountName.isNullOrEmpty() || calendar.accountName == name) {
                name
            } else {
                "$name (${calendar.accountName})"
            }
            builder.addItem(
                SelectionDialog.SelectionType.CHECKBOX,
                calendar.id,
                text,
                selected = calendar.id !in filteredIds
            )
        }
        // For example, with calendars 1, 2 and 3 and only 2 checked, "1,3" is stored; with all of
        // them checked, an empty string is stored.
        builder.setSelectionCallback { shown ->
            val hidden = calendars.map { it.id }.filter { it !in shown }
            launcher.preferences.edit {
                putString(KEY_CALENDAR_ID_FILTER, hidden.joinToString(","))
            }
            calendarManager.refreshCalendarEvents()
        }
    }

    companion object {
        private const val KEY_CALENDAR_ID_FILTER = "dralalio.launcher.key.CALENDAR_ID_FILTER"
    }
}
