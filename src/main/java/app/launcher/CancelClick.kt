/*
 * Button callback for the action sheet: when it is invoked, it asks the dialog's weather manager
 * to check location permission for its activity reference, passing false.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

internal class CancelClick(private val locationFixedDialog: LocationFixedDialog) :
    (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        locationFixedDialog.weatherManager.checkLocationPermissionAndOpenRequestLocationDialog(
            locationFixedDialog.locationRef, false)
    }
}
