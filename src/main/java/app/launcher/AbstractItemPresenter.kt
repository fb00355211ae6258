package app.launcher

import dralalio.launcher.core.LauncherComponent

abstract class AbstractItemPresenter(
    protected val context: LauncherComponent,
    protected val store: HomeScreen
) {

    abstract fun getItems(): List<ItemInfo>

    abstract fun createView(info: ItemInfo): ItemView

    open fun onItemsChanged(items: List<ItemInfo>) {}
}
