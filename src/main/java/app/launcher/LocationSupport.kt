package app.launcher

import android.location.Address
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import weather.WeatherManager

/** The location dialogs' host: the weather settings, which read and save the location. */
typealias LocationListAdapter = WeatherManager

/** The automatic-location dialog that looks up the device's location and names it. */
internal typealias RequestLocationDialogLambda = AutomaticLocationPrompt

/** The content of the automatic-location dialog, which finds the location's name. */
internal typealias LocationNameCoroutine = DialogLocationLambda

/** The address as one text: its address lines, or its locality and country. */
fun formatAddress(address: Address): String {
    // maxAddressLineIndex is -1 when the address has no lines, so the range is empty and the
    // locality/country fallback below is used.
    val lines = (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }
    return if (lines.isNotEmpty()) {
        lines.joinToString(", ")
    } else {
        // With neither locality nor country set, this gives an empty string, not null.
        listOfNotNull(address.locality, address.countryName).joinToString(", ")
    }
}

/** The short name of the address's place (locality, else area), or null without one. */
fun formatAddressLocation(address: Address): String? =
    address.locality ?: address.subAdminArea ?: address.adminArea ?: address.countryName

/** Runs [onChanged] once the text has not changed for [delaySeconds] seconds. */
fun TextView.setupDebouncedTextChange(delaySeconds: Int, onChanged: () -> Unit) {
    // Posting to the main looper makes onChanged always run on the main thread.
    val handler = Handler(Looper.getMainLooper())
    val action = Runnable { onChanged() }
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Dropping the pending run restarts the wait on every edit. With delaySeconds 1 and
            // keys typed 0.5 s apart, onChanged fires once, a second after the last key.
            handler.removeCallbacks(action)
            // The 1000L makes the product a Long before postDelayed gets it.
            handler.postDelayed(action, delaySeconds * 1000L)
        }
    })
}
