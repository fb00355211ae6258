/*
 * Sets up a two-option weather units dialog, metric as true and imperial as false, preselects the
 * current setting, and hands the chosen value to a saver.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog
import weather.WeatherManager

internal class UnitsChoiceDialog(
    val weatherManager: WeatherManager,
    val currentMetric: Boolean,
) : (SelectionDialog<Boolean>.Builder) -> Unit {
    override fun invoke(builder: SelectionDialog<Boolean>.Builder): Unit = with (builder) {
        setTitle(R.string.pref_weather_units)
        selection(true, R.string.weather_unit_metric)
        selection(false, R.string.weather_unit_imperial)
        preselect(currentMetric)
        // The saver compares against currentMetric, so if that value differs from the stored
        // setting, a real change could be skipped.
        selected(read = MetricUnitsSaver(this@UnitsChoiceDialog))
    }
}
