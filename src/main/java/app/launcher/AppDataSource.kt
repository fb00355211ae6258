package app.launcher

import java.util.concurrent.CopyOnWriteArrayList
import dralalio.launcher.core.AppComponent

/**
 * The launcher's items as the screens read them (AppComponent.dataSource): the searchable entries, shown and
 * hidden ([widgetFeed]), and the listeners told of every change the item model applies ([update]).
 */
class AppDataSource(private val component: AppComponent) {

    private val listeners = CopyOnWriteArrayList<DataListener>()

    val widgetFeed = Entries()

    fun addDataListener(listener: DataListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeDataListener(listener: DataListener) {
        listeners.remove(listener)
    }

    /** Takes the current entries (shown and hidden) and tells the listeners what was added, removed or updated. */
    fun update(
        entries: List<ItemInfo>,
        hiddenEntries: List<ItemInfo>,
        added: List<ItemInfo>,
        removed: List<ItemInfo>,
        updated: List<ItemInfo>
    ) {
        widgetFeed.entries = entries
        widgetFeed.hiddenEntries = hiddenEntries
        for (listener in listeners) {
            listener.onDataChanged(ArrayList(added), ArrayList(removed), ArrayList(updated))
        }
    }

    /** The searchable entries: those the home lists show, and the hidden ones. */
    class Entries {

        @Volatile
        var entries: List<ItemInfo> = emptyList()
            internal set

        @Volatile
        var hiddenEntries: List<ItemInfo> = emptyList()
            internal set

        /** Every entry, shown and hidden. */
        val items: List<ItemInfo>
            get() = entries + hiddenEntries
    }
}
