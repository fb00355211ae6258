package app.launcher

import dralalio.launcher.core.AppComponent

/** Names where an item was opened from, for the event log: the page shown and the kind of row. */
object LocationFormatter {

    /**
     * For example, PageType.HOME and a row of class AppRow give "home_approw".
     */
    fun describe(launcher: AppComponent, item: ListItemBase): String =
        launcher.modelManager.currentPageType.name.lowercase() + "_" + item.javaClass.simpleName.lowercase()
}
