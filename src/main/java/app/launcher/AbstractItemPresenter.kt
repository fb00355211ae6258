/*
 * Abstract base whose subclasses supply the item list and build one view per item; onItemsChanged
 * defaults to doing nothing.
 */
package app.launcher

import dralalio.launcher.core.AppComponent

abstract class AbstractItemPresenter(
    protected val context: AppComponent,
    protected val store: HomeScreen
) {

    abstract fun getItems(): List<ItemInfo>

    abstract fun createView(info: ItemInfo): ItemView

    open fun onItemsChanged(items: List<ItemInfo>) {}
}
