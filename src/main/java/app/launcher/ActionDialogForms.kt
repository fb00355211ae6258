package app.launcher

import android.view.View
import androidx.annotation.StringRes
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog

// The forms the dialogs of the calendar, details and hidden-apps screens fill an action dialog by.

/** The negative button, labelled by a string resource. */
fun ActionDialog.Builder.setNegativeButton(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
    setNegativeButtonRes(text, action)

/** The header of the dialog: its title. */
fun ActionDialog.Builder.setHeaderText(@StringRes text: Int) = setTitle(text)
