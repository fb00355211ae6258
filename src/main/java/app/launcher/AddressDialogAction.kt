/*
 * Fills a dialog builder for a fixed weather location, showing the address text when one exists
 * and the formatted coordinates otherwise. Confirming passes the same choice back to the host, and
 * the alternate action returns to location selection with the activity reference.
 */
package app.launcher

import android.content.Context
import android.location.Address
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

/**
 * Sabit konumu gösteren iletişim kutusunu kurar.
 *
 * Adres varsa adres metni, yoksa koordinatlar gösterilir.
 */
internal class AddressDialogAction(
    val host: LocationListAdapter,
    val address: Address?,
    val location: Coordinates,
    val reference: WeakReference<BaseActivity>
) : (ActionDialog.Builder) -> Unit {

    override fun invoke(builder: ActionDialog.Builder) {

        builder.setTitle(R.string.weather_location_fixed)

        // A null address falls back to the host's coordinate formatting.
        val text = address?.let { formatAddress(it) }
            ?: host.formatCoordinates(location)

        builder.setMessage(text)

        builder.setPositiveButton(R.string.button_okay) { _, _ ->

            if (address != null) {
                host.applyAddress(address)
            } else {
                // With no address, only the raw latitude and longitude are applied, with null as
                // the third argument.
                host.applyLocation(
                    location.latitude,
                    location.longitude,
                    null
                )
            }
        }

        // The reference is passed on still weak, so the activity is not held by this dialog.
        builder.setAlternateAction { _, _ ->

            host.chooseLocation(reference)
        }
    }
}
