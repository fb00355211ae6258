/*
 * Sets up an action dialog for entering a fixed weather location. It has a title, a cancel button
 * and a text field whose debounced changes start lookups. If the weather manager parses the text
 * as coordinates, their address is looked up on the IO dispatcher. Otherwise the text is searched
 * as an address, an error is set on the field, and the first match is shown. The weather manager
 * and a weak activity reference pass unchanged into every dialog call and the nested cancel
 * handler.
 */
package app.launcher

import android.app.Activity
import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.ui.BaseActivity
import android.location.Geocoder
import android.text.InputType
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import com.google.android.material.textfield.TextInputEditText
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.WeatherManager

/**
 * Both constructor values are public so that the nested cancel handler can reach them through its
 * owner.
 */
internal class DialogBuilder(
    val weatherManager: WeatherManager,
    val locationRef: WeakReference<BaseActivity>
) : (ActionDialog.Builder) -> Unit {

    override fun invoke(builder: ActionDialog.Builder) {
        builder.run {
            setTitle(R.string.weather_location_fixed)
            // Pressing cancel runs checkLocationServicesAndFetch through the handler below,
            // instead of only closing the dialog.
            setCancelButton(
                LocationChoiceClickHandler(this@DialogBuilder))
            setContent(R.layout.dialog_content_text_input) { vs, view ->
                view.findViewById<TextInputEditText>(R.id.edit_text).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                    vs.focusAndShowInput(this)
                    // The query is read from the field each time the debounced callback fires, and
                    // null text becomes an empty query.
                    setupDebouncedTextChange(2) {
                        this@apply.text?.toString().orEmpty().let { query ->
                            val coordinates = weatherManager.parseCoordinates(query)
                            if (coordinates != null) {
                                // The input already is a coordinate pair: look up its address
                                vs.coroutineScope.launch {
                                    // The lookup object is the suspend block itself and runs on
                                    // Dispatchers.IO. The dialog is shown after it returns, back
                                    // in the launching scope's context.
                                    withContext(Dispatchers.IO,
                                        weatherManager.FixedLocationAddressCoroutine(coordinates)).let { address ->
                                        weatherManager.showAddressDialog(locationRef,
                                            address, coordinates)
                                    }
                                }
                            } else {
                                // Otherwise search for addresses matching the typed text
                                vs.coroutineScope.launch {
                                    withContext(Dispatchers.IO,
                                        weatherManager.FixedLocationAddressesCoroutine(query)).let { addresses ->
                                        @StringRes val errorRes = when {
                                            query.isEmpty() -> R.string.dialog_weather_location_no_results
                                            addresses == null -> if (Geocoder.isPresent()) {
                                                R.string.error_no_network
                                            } else {
                                                R.string.error_unknown
                                            }
                                            addresses.isEmpty() -> R.string.dialog_weather_location_no_results
                                            else -> null
                                        }
                                        // A null resource clears the field's error. Otherwise the
                                        // text is resolved through vs.controller.
                                        error = errorRes?.let(vs.controller::getText)
                                        if (addresses?.isNotEmpty() == true) {
                                            // Only the first match is used, and its Double
                                            // latitude and longitude are narrowed to Float for
                                            // Coordinates.
                                            addresses.first().let { address ->
                                                weatherManager.showAddressDialog(
                                                    locationRef,
                                                    address,
                                                    Coordinates(
                                                        address.latitude.toFloat(),
                                                        address.longitude.toFloat())
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Moved from weather.WeatherManager's inner DialogBuilder
    class LocationChoiceClickHandler(private val owner: DialogBuilder) : Function2<ActionSheetDialog, View, Unit> {
        /**
         * Delegates to onClick, so the same action works both as the dialog's callback and as a
         * direct call.
         */
        override fun invoke(dialog: ActionSheetDialog, view: View) {
            onClick(dialog, view)
        }

        fun onClick(dialog: ActionSheetDialog, view: View) {
            // Uses the owner's weather manager and weak activity reference, so the handler keeps
            // no activity reference of its own.
            owner.weatherManager.checkLocationServicesAndFetch(owner.locationRef)
        }
    }
}
