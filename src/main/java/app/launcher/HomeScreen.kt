package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * The home page of the list (PageType.HOME): the screen the launcher returns to. It reads what the search button
 * does on a tap and on a swipe.
 */
class HomeScreen(
    component: AppComponent,
    val adapter: AppListAdapter2
) : AbstractLauncherItem(component, PageType.HOME, arrayOf(0, 1, 2), null) {

    override val isEnabled: Boolean get() = true

    /** What a tap on the search button opens (null: the default). */
    val fabTapAction: String?
        get() = host.preferences.getString("dralalio.launcher.key.FAB_TAP_ACTION", null)

    /** What a swipe on the search button opens (null: the default). */
    val fabSwipeAction: String?
        get() = host.preferences.getString("dralalio.launcher.key.FAB_SWIPE_ACTION", null)

    override fun isAllowed(): Boolean = true
}
