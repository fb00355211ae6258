package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * A page of the launcher's list (all apps, search, settings pages, previews ...).
 *
 * @param values the list change kinds the page follows (see [FilteredListObserver]); none by default
 * @param parent the page this one was opened from, if any
 */
abstract class BaseScreen(
    host: AppComponent,
    item: PageType,
    values: Array<Int?> = emptyArray(),
    parent: AbstractLauncherItem? = null
) : AbstractLauncherItem(host, item, values, parent) {

    /** The icon of the page's action-bar button; none by default. */
    open fun createActionBarConfig(): AlphaDrawable? = null

    /** Whether the page is still loading (the list shows its busy state). */
    open fun isBusy(): Boolean = false

    /** An item of the page was chosen: goes back to the page this one was opened from; true when it did. */
    open fun handleSelection(): Boolean = canBeRemoved()
}
