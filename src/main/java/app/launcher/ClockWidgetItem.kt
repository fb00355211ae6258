/*
 * Binds and handles input for an at-a-glance tile that shows an optional clock and date. Tapping
 * the clock opens the alarms screen with a reveal animation. Tapping the agenda opens the
 * calendar, and a long press opens a settings dialog. Binding fills the views and refreshes the
 * layout, then hands the favorites layout a cell height measured from the topmost visible row.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.AlarmClock
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.ViewAnimations

class ClockWidgetItem(app : AppComponent, private val showTitle : Boolean, private val showDate : Boolean, secondary : Boolean, position : Int) : BaseViewItem<AppListAdapter2.BaseViewHolder>(app, 2, 25769803777L, position), ClickableItem {
    private var itemPosition = position

    /**
     * Secondary items use the secondary clock type, which getClockStyle returns.
     */
    private val clockStyle : ClockType = if (secondary) ClockType.CLOCK_SECONDARY else ClockType.CLOCK

    private val model = app.controller

    override fun position() = itemPosition

    override fun onClick(vs: AppListAdapter2.BaseViewHolder, view: View) {
        super.onClick(vs, view)
        when(view.id) {
            R.id.agenda_container ->
                app.atAGlanceController.openCalendar()

            // launch Clock App
            R.id.clock -> {
                val intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
                val ctx = context
                intent.addTaskFlags()
                // The clock view's screen bounds are passed along with the intent.
                intent.sourceBounds = view.screenBounds
                (ViewAnimations.makeClipRevealOptions(view) ?: ViewAnimations.makeSlideInBottomOptions(ctx)).let { op ->
                    try {
                        // If no clock app is found, a not-available message is shown; any other
                        // failure is reported as an unknown error.
                        ctx.startActivity(intent, op)
                    } catch(e : ActivityNotFoundException) {
                        ErrorReporter.showAppNotAvailable(ctx)
                    } catch(e : Exception) {
                        ErrorReporter.reportUnknownError(ctx, e)
                    }
                }
            }
        }
    }

    override fun toString() = "DgvlzxaVQN0"

    /**
     * Any two clock items compare equal, whatever their flags or position.
     */
    override fun equals(other : Any?) = other is ClockWidgetItem

    override fun hashCode() = super.hashCode()

    override fun getClockStyle() = clockStyle

    /**
     * The long press is always consumed. On the agenda container, handleBack is tried first, and
     * the dialog opens only if it returns false.
     */
    override fun onLongClick(vs : AppListAdapter2.BaseViewHolder, view : View) =
            if (view.id != R.id.agenda_container || !app.atAGlanceController.handleBack()) {
                // show sub-settings dialog
                SubSettingsDialogFactory(app).openAtAGlanceDialog()
                true
            } else {
                true
            }

    override fun bind(vs: AppListAdapter2.BaseViewHolder) {
        super.bind(vs)
        (vs as AtAGlanceTile).let { vh ->
            if (showTitle) {
                vh.clockView.text = model.currentText
            }
            vh.clockView.visibility = if (showTitle) View.VISIBLE else View.GONE
            if (showDate) {
                vh.dateView.text = model.formatCurrentDate()
            }
            vh.dateView.visibility = if (showDate) View.VISIBLE else View.GONE

            // apply layout
            vh.refreshLayout()

            // compute cell height
            val cellSize =
                    when {
                        // The height runs from the top of the highest visible row to the item's
                        // bottom. For example, an item 300 high with the clock at top 40 gives
                        // 260; with nothing visible the height is 0.
                        vh.clockView.visibility == View.VISIBLE ->
                                vs.itemView.height - vh.clockView.top
                        vh.dateView.visibility == View.VISIBLE || vh.primaryEventView.visibility == View.VISIBLE ->
                                vs.itemView.height - vh.agendaContainer.top
                        else -> 0
                    }

            app.favoritesLayout.setCellSize(cellSize)
        }
    }
}
