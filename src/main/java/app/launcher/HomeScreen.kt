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

    /** Whether the home widget takes the place of the clock (at the top of the page). */
    val isSwapClockWithWidget: Boolean
        get() = host.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)

    /** The favorites' top padding changed: lays the clock row (and the rows under it) out again. */
    fun rebuildClockHsi() {
        if (isInManager()) manager.refresh()
    }

    /** Shows the home widget: with the clock swapped for it, it is the first row. */
    fun scrollToWidget() {
        host.statusBar.controller.setAction(StatusBarAction.SCROLL_TO_TOP)
    }

    /** The home widget's height changed: its row is bound again. */
    fun onWidgetResized() {
        if (isInManager()) manager.refresh()
    }

    override fun isAllowed(): Boolean = true
}
