/*
 * Animates a battery preview dialog. The clock, date and font come from the dialog's component,
 * and the weather views are hidden. A coroutine on the dialog's scope then loops every 64 ms,
 * driving the battery text, charging icon, clock and date from one phase angle and a shared
 * Calendar. The loop never exits by itself; it stops only when that scope is cancelled.
 */
package app.launcher

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Binds the view of the battery preview dialog.
 */
internal object BatteryPreviewBinder : (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, dialogView: View) =
        bind(dialog, dialogView)

    /**
     * Cycles a fake battery level between 10% and 100%, showing the charging icon during the second half of
     * each cycle, and moves the preview clock forward one minute per tick while charging and 21 minutes per
     * tick otherwise.
     */
    fun bind(dialog: ActionSheetDialog, dialogView: View) {
        val clock = dialogView.findViewById<TextView>(R.id.clock)
        val date = dialogView.findViewById<TextView>(R.id.date)
        val batteryText = dialogView.findViewById<TextView>(R.id.battery_text)
        val batteryIcon = dialogView.findViewById<ImageView>(R.id.battery_icon)
        val calendar = Calendar.getInstance()
        val clockSettings = dialog.component.controller

        clock.text = clockSettings.formatTime(calendar)
        clock.typeface = dialog.component.editor.fontSet.pickTypeface(true, false)
        date.text = clockSettings.formatCurrentDate()

        // Hidden until the fade-in below.
        batteryText.alpha = 0f
        batteryText.visibility = View.VISIBLE

        dialogView.findViewById<View>(R.id.weather_icon).visibility = View.GONE
        dialogView.findViewById<View>(R.id.weather_temperature).visibility = View.GONE

        // Loop state lives in these locals, which the coroutine captures; lastDay 0 never matches
        // DAY_OF_YEAR (1 or more), so the first tick always writes the date.
        var phase = 0.0
        var charging = false
        var lastDay = 0

        // Matches the level at phase 0: cos 0 = 1 gives (1/2 + 0.5) * 90 + 10 = 100.
        batteryText.text = "100%"
        dialog.coroutineScope.launch {
            delay(800)
            ViewAnimations.fadeInOnLayout(batteryText)

            delay(500)
            while (true) {
                phase = (phase + 0.04021238596594935) % (2 * PI)
                // Phase π gives cos −1, so (−0.5 + 0.5) * 90 + 10 = 10; past π the cosine rises
                // again, so the level climbs while the charging icon shows.
                val level = (cos(phase) / 2 + 0.5) * 90 + 10
                val shouldCharge = phase > PI
                if (charging != shouldCharge) {
                    Transitions.begin(dialog.proBadge)
                    batteryIcon.visibility = if (shouldCharge) View.VISIBLE else View.GONE
                    charging = shouldCharge
                    // Holds the new icon state for 800 ms before the text and clock resume.
                    delay(800)
                }

                batteryText.text = "${DimenUtils.format(level)}%"

                calendar.add(Calendar.MINUTE, if (shouldCharge) 1 else 21)
                val day = calendar[Calendar.DAY_OF_YEAR]
                clock.text = clockSettings.formatTime(calendar)
                if (day != lastDay) {
                    lastDay = day
                    date.text = clockSettings.formatCalendarDate(calendar)
                }
                delay(64)
            }
        }
    }
}
