/*
 * Button callback for the action sheet: when it is invoked, it asks the dialog's weather manager
 * to show the location dialog for its activity reference.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

internal class ConfirmClick(private val locationFixedDialog: LocationFixedDialog) :
    (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        locationFixedDialog.weatherManager.showLocationDialog(
            locationFixedDialog.locationRef)
    }
}
