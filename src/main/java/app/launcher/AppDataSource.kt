package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * The launcher's items as the screens read them (AppComponent.dataSource), over the home item model
 * (WorkspaceModel): its data listeners, and the searchable entries split into shown and hidden ones
 * ([widgetFeed]; `items` are the hidden ones, which the recent list leaves out).
 */
class AppDataSource(private val component: AppComponent) {

    /**
     * Read from the component on each access, so a replaced shareModel is picked up.
     */
    private val model: WorkspaceModel
        get() = component.shareModel

    val widgetFeed = Entries()

    fun addDataListener(listener: DataListener) = model.register(listener)

    fun removeDataListener(listener: DataListener) = model.unregister(listener)

    /** The items of the model: [entries] shown, [hiddenEntries] hidden by the user. */
    inner class Entries {

        // Recomputed from loadedItems on every read. Together with hiddenEntries it splits the
        // loaded items, with each item in exactly one of the two.
        val entries: List<ItemInfo>
            get() = model.loadedItems().filterNot { isHidden(it) }

        val hiddenEntries: List<ItemInfo>
            get() = model.loadedItems().filter { isHidden(it) }

        /** Hidden: not shown as an app (uninstalled) or hidden by the user (the hidden items' feed). */
        private fun isHidden(item: ItemInfo) = !item.isVisible || component.feeds.widgetFeed.matches(item)

        /** The hidden items. */
        val items: List<ItemInfo>
            get() = hiddenEntries
    }
}
