package common

import app.launcher.ItemInfo

/** Told when the items of the launcher's lists were added, removed or updated, or all reloaded. */
interface UiListener {

    /**
     * The order is added, removed, updated; DataListener's is added, updated, removed.
     */
    fun onItemsUpdated(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>)

    fun onBatchesReloaded()
}
