package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.util.LinkOpener

/** The dialog shown when the Google button is switched on: what the button does. */
fun ActionDialog.Builder.GoogleButtonDialog() {
    setTitle(R.string.pref_google_button)
    setMessage(R.string.pref_google_button_summary)
    // No listener is given: the okay button runs no action of its own.
    setPositiveButton(R.string.button_okay)
}

/** The tip on Android 10's gesture navigation: how to reach the launcher's gestures, with the help article. */
fun ActionDialog.Builder.GestureNavigationDialog() {
    setTitle(R.string.dialog_gesture_navigation_title)
    // The help article opens in a custom tab, started from the clicked view's context.
    setPositiveButton(R.string.button_learn_more) { dialog, view ->
        LinkOpener.openCustomTab(view.context, "https://help.sample-home.example/article/gesture-navigation")
    }
    setNegativeButtonRes(R.string.button_dismiss)
}
