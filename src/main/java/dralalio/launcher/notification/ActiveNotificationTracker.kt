package dralalio.launcher.notification

import app.launcher.PackageUser

/**
 * Tracks the notifications of one owner and the one currently selected for display.
 */
class ActiveNotificationTracker(
    item: NotificationItem,
    private val owner: PackageUser,
    private val host: NotificationGroups
) {
    val items: MutableList<NotificationItem> = ArrayList(8)
    var selected: NotificationItem? = null
        private set
    private var callbackPending = false
    private var changed = false

    init {
        add(item)
    }

    private fun updateSelection() {
        val oldSelection = selected
        // Selection is null unless the best pick is high priority, even when items is non-empty.
        selected = pickBest(items).takeIf { it?.isHighPriority == true }
        val selectionChanged = !sameItem(selected, oldSelection)
        val callback = host.getListener()
        if (callback != null) {
            callback.onChanged(owner, selectionChanged)
        } else {
            // No listener yet: remember the change until flushPending
            changed = changed || selectionChanged
            callbackPending = true
        }
    }

    private fun pickBest(items: List<NotificationItem>): NotificationItem? {
        // With fewer than two items the group rule is skipped, so a lone grouped item is still
        // returned.
        if (items.size < 2) return if (items.isNotEmpty()) items[0] else null
        var candidate: NotificationItem? = null
        var lastGroup: String? = null
        for (i in items.indices) {
            val item = items[i]
            val group = item.group
            // Only the first counted item of each run of equal groups competes; e.g. groups
            // A,A,A,B lets one A and B compete.
            if (lastGroup == null || lastGroup != group) {
                // Grouped items only count when at least two more of the same group follow directly
                if (item.isGrouped) {
                    var num = 0
                    for (k in i + 1..<items.size) {
                        if (items[k].group == group) num++ else break
                    }
                    // A skipped item leaves lastGroup unchanged, so the next item of the same run
                    // is judged on its own.
                    if (num < 2) continue
                }
                if (candidate == null || isBetter(item, candidate)) candidate = item
                lastGroup = group
            }
        }
        return candidate
    }

    private fun isBetter(item: NotificationItem, other: NotificationItem): Boolean {
        // Order: not dismissed beats dismissed, then grouped beats ungrouped, then the newer item
        // wins.
        if (item.isDismissed() != other.isDismissed()) return other.isDismissed()
        if (item.isGrouped != other.isGrouped) return item.isGrouped
        return item.isNewerThan(other)
    }

    private fun sameItem(item: NotificationItem?, other: NotificationItem?): Boolean {
        return item === other || (item != null && other != null && item.isDuplicateOf(other))
    }

    /**
     * Marks every tracked item dismissed while the selected one is not dismissed yet.
     */
    fun clearOthers() {
        val top = selected
        if (top?.isDismissed() == false) {
            for (m in items) {
                m.markDismissed()
            }
        }
    }

    /**
     * Delivers a change that was recorded while no listener was set.
     */
    fun flushPending(callback: NotificationGroups.GroupListener) {
        if (!callbackPending) return
        callback.onChanged(owner, changed)
        callbackPending = false
        changed = false
    }

    fun clear() {
        val prev = items
        val isEmpty = prev.isEmpty()
        if (isEmpty) return
        items.clear()
        updateSelection()
    }

    fun remove(item: NotificationItem): Boolean {
        val prev = items.remove(item)
        if (prev) updateSelection()
        return prev
    }

    fun add(item: NotificationItem): Boolean {
        if (items.isEmpty()) {
            items.add(item)
            updateSelection()
            return true
        }

        // Re-adding a tracked item moves it to its sorted place and returns false.
        val wasPresent = items.remove(item) // ensure unique

        // Insert before the first item this one sorts before
        var index = 0
        // An item that sorts before none of the others is appended.
        while (index < items.size && !item.sortsBefore(items[index])) index++
        items.add(index, item)
        updateSelection()
        return !wasPresent
    }

    companion object
}
