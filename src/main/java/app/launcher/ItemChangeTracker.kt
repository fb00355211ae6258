/*
 * Batches launcher model edits into one notification. Inserts, removals and deletions reach the
 * WorkspaceModel at once and record their items in added or removed. Each ItemChange is only
 * stored, with its item listed as updated, until dispatchChanges applies it, invalidates sorting
 * if changed is set and passes the three lists to notifyItemsChanged.
 */
package app.launcher

import dralalio.launcher.core.FullLauncherContext
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.shortcut.ShortcutItem
import dralalio.launcher.widget.ResizableWidgetCell
import dralalio.launcher.widget.WidgetInfo

class ItemChangeTracker(private val notifier: WorkspaceModel) {

    constructor(core: FullLauncherContext) : this(core.modelDelegate)

    /**
     * Once true it stays true; addChange with markChanged false never clears it.
     */
    private var changed = false
    private val changes = ArrayList<ItemChange>()
    private val added = ArrayList<ItemInfo>()
    private val updated = ArrayList<ItemInfo>()
    private val removed = ArrayList<ItemInfo>()

    fun removeItems(keys: MutableList<EntryKey>) {
        // Items are resolved before removeItems so they can still be reported after the model
        // drops them.
        removed += notifier.resolveItems(keys, false)
        notifier.removeItems(keys)
        changed = true
    }

    fun addChange(change: ItemChange, markChanged: Boolean) {
        changes += change
        updated += change.getItem()
        if (!changed && markChanged) changed = true
    }

    /** A new item (a shortcut just pinned) goes into the model. */
    fun addChange(item: ItemInfo) = queueInsert(item)

    /** The name the reinit task uses for [addChange]. */
    fun changed(change: ItemChange, markChanged: Boolean) = addChange(change, markChanged)

    fun dispatchChanges() {
        val logStatus = "Item info changed. Added: $added Updated: $updated Removed: $removed"
        // Every addChange also fills updated, so this returns only when nothing was queued at all,
        // and then no change is applied.
        if (added.isEmpty() && updated.isEmpty() && removed.isEmpty()) return
        for (change in changes) change.apply()
        // Skipped only when the sole edits were addChange calls with markChanged false.
        if (changed) notifier.invalidateSorted()
        notifier.notifyItemsChanged(added, updated, removed)
    }

    /** A new item: it goes into the model and is told as added. */
    fun addItem(item: ItemInfo) = queueInsert(item)


    /** The item [key] changed: it is reloaded. */
    fun updated(key: EntryKey) = queueUpdate(key)

    fun queueInsert(item: ItemInfo) {
        item.requirePersistable()
        notifier.addItem(item)
        added += item
        changed = true
    }

    fun queueUpdate(key: EntryKey) {
        // The current item, if the model has one, is reported as removed; deleteItem runs even
        // when the lookup gives null.
        notifier.getItem(key, false)?.let(removed::add)
        notifier.deleteItem(key)
        changed = true
    }

    // The names the widget manager uses: an item that is replaced or removed, and a new item.
    fun updated(item: ItemInfo) = queueUpdate(item.key)

    fun added(item: ItemInfo) = queueInsert(item)

    /**
     * getItem is what dispatch reports as updated; apply waits until dispatchChanges.
     */
    abstract class ItemChange {

        abstract fun getItem(): ItemInfo

        abstract fun apply()
    }


    class AppItemChange : ItemChange {

        private val shortcut: AppShortcut
        private val info: AppInfo

        constructor(shortcut: AppShortcut, info: AppInfo) {
            // A shortcut whose info id differs from the AppInfo key throws
            // IllegalArgumentException before any field is set.
            require(shortcut.info.id == info.key) { "id doesn't match: ${shortcut.info.id} vs ${info.key}" }
            this.shortcut = shortcut
            this.info = info
        }

        /**
         * A HiddenItem is wrapped in an AppInfo and goes through the same id check.
         */
        constructor(shortcut: AppShortcut, info: HiddenItem) : this(shortcut, AppInfo(info))

        override fun getItem(): ItemInfo = shortcut

        override fun apply() = shortcut.bindInfo(info)
    }


    class ShortcutItemChange(
        private val shortcut: ShortcutItem,
        private val info: ShortcutInfo2
    ) : ItemChange() {

        init {
            require(shortcut.info.id == info.id) { "id doesn't match: ${shortcut.info.id} vs ${info.id}" }
        }

        override fun getItem(): ItemInfo = shortcut


        override fun apply() = shortcut.loadFromData(info)
    }


    class WidgetItemChange(
        private val widget: ResizableWidgetCell,
        private val info: WidgetInfo
    ) : ItemChange() {

        init {
            require(widget.info.id == info.id) { "id doesn't match: ${widget.info.id} vs ${info.id}" }
        }

        override fun getItem(): ItemInfo = widget

        override fun apply() = widget.bind(info)
    }
}
