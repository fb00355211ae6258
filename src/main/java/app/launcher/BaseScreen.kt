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
) : AbstractLauncherItem(host, item, values, parent)
