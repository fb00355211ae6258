/*
 * Fills an action dialog telling the user the weather location is fixed, with an okay button and a
 * button for choosing the location manually. Both click handlers are built from this object.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference
import weather.WeatherManager

internal class LocationFixedDialog(
    val weatherManager: WeatherManager,
    val locationRef: WeakReference<BaseActivity>
): (ActionDialog.Builder) -> Unit {
    /**
     * Both handlers get this configurator, which gives them the weather manager and the activity,
     * held weakly so the dialog does not keep it alive.
     */
    override fun invoke(builder: ActionDialog.Builder): Unit = with (builder) {
        setTitle(R.string.weather_location_fixed)
        message(R.string.weather_location_fixed_message)
        positiveButton(R.string.button_okay, click = CancelClick(this@LocationFixedDialog))
        negativeButton(R.string.weather_location_fixed_choose_manually, click = ConfirmClick(this@LocationFixedDialog))
    }
}
