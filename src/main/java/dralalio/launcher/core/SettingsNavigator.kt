package dralalio.launcher.core

import app.launcher.ActivityEventHub
import app.launcher.StatusBarAction

/** Opens the settings from the home screen: the home activity answers the posted request. */
class SettingsNavigator(private val hub: ActivityEventHub) {

    /** The status bar requests of the home activity. */
    val statusBarController: ActivityEventHub.StatusBarActions
        get() = hub.context

    /** Opens the settings, then runs [onOpened]. */
    fun openSettings(onOpened: () -> Unit) {
        // The request is only posted, and the home activity answers it later.
        hub.context.post(StatusBarAction.OPEN_SETTINGS)
        // This runs right after posting, before the settings page has opened.
        onOpened()
    }
}

/** The home activity's status bar, as the dialogs reach it. */
class StatusBarHost(private val hub: ActivityEventHub) {

    /** Posts the status bar requests. */
    val controller: ActivityEventHub.StatusBarActions
        get() = hub.context

    /**
     * This is another name for [controller]; both read hub.context on every access.
     */
    val actionHolder: ActivityEventHub.StatusBarActions
        get() = controller
}
