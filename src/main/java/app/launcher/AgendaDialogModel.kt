package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.BaseModule
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.RecyclerBottomSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The calendar dialog (agenda): the hourly weather strip, a header per day with its forecast, the
 * events of the coming days and the calendar buttons. The events are read first; then [onReady]
 * gets the model to show.
 */
class AgendaDialogModel(
    private val launcher: FullCoreComponent,
    calendarManager: CalendarManager,
    weatherProvider: WeatherProvider?,
    private val hasCalendarAccess: Boolean,
    onReady: (AgendaDialogModel) -> Unit
) : BaseModule() {

    val dataSource = CalendarDataSource(calendarManager, weatherProvider, hasCalendarAccess)

    init {
        launcher.launch {
            // onReady runs only after refresh has finished. It runs back on the context the launch
            // started on, not on the IO dispatcher.
            withContext(Dispatchers.IO) { dataSource.refresh() }
            onReady(this@AgendaDialogModel)
        }
    }

    override fun createModel(host: DialogHost): BaseDialogPresenter<AgendaDialogModel> =
        AgendaSheet(host, this)

    override fun isCollapsible(): Boolean = true

    class AgendaSheet(host: DialogHost, model: AgendaDialogModel) :
        RecyclerBottomSheet<AgendaDialogModel>(host, model, R.string.calendar_dialog_title) {

        init {
            // The last argument is true when calendar access is missing.
            recyclerView.adapter = CalendarAdapter(
                model.launcher as AppComponent,
                controller,
                model.dataSource,
                !model.hasCalendarAccess
            )
        }
    }
}
