package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * A home-screen row of one app ([item]), placed in a section of the home list at [index]; it may carry a
 * count (of the app's notifications).
 */
open class AppHsi(
    component: AppComponent,
    kind: Int,
    val sectionType: HomeSectionType,
    val index: Int,
    item: ItemInfo,
) : AppRow(component, kind, item) {
    /**
     * Starts at 0 until setCount is called.
     */
    private var count = 0

    open fun getCount(): Int = count

    open fun setCount(count: Int) {
        this.count = count
    }

    /** A key went to the row at [position]; the home list handles it. */
    open fun handleKeyEvent(position: Int, keyCode: Int) {
        // The host receives only the position, not keyCode.
        host.onKeyEvent(position)
    }
}
