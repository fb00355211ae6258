package dralalio.launcher.util

import app.launcher.AppEntry
import dralalio.launcher.core.AppComponent

/** Opens the options dialog of an item (the actions dialog's "Edit", the usage confirmation's way back). */
class AppOptions(private val component: AppComponent) {

    /**
     * Forwards to AppOptionsDialogs with this component.
     */
    fun open(entry: AppEntry) = AppOptionsDialogs.showAppOptions(component, entry)
}
