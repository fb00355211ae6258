package common

import app.launcher.ItemInfo
import java.util.concurrent.CopyOnWriteArraySet

/** Tells the [UiListener]s when items of the launcher's lists were added, removed or updated, or all reloaded. */
class UiDispatcher {

    /**
     * A set: a listener added twice is called once. Listeners may remove themselves during a
     * dispatch.
     */
    private val listeners = CopyOnWriteArraySet<UiListener>()

    fun addListener(listener: UiListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: UiListener) {
        listeners.remove(listener)
    }

    /**
     * The order is added, removed, updated, unlike WorkspaceModel's added, updated, removed.
     */
    fun dispatchItemsUpdated(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>) =
        listeners.forEach { it.onItemsUpdated(added, removed, updated) }

    fun dispatchBatchesReloaded() = listeners.forEach { it.onBatchesReloaded() }
}
