/*
 * Saves the units choice from a single-selection dialog as a metric flag in the weather manager's
 * preferences.
 */
package app.launcher

import androidx.core.content.edit

/**
 * Saves the selected values in a [UnitsChoiceDialog].
 */
internal class MetricUnitsSaver(private val dialog: UnitsChoiceDialog): (Collection<Boolean>) -> Unit {
    override fun invoke(results: Collection<Boolean>) {
        // An empty or multi-element collection fails here with IllegalArgumentException.
        require(results.size == 1)
        val newUnits = results.single()
        // Writing only on change avoids a preference edit when the user keeps the current units.
        if (dialog.currentMetric != newUnits) {
            dialog.weatherManager.preferences.edit {
                putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", newUnits)
            }
        }
    }
}
