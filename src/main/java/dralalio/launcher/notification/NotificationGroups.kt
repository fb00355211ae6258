/*
 * Keeps notification items grouped per PackageUser key, each group an ActiveNotificationTracker
 * that is created on the first add for its key and receives this instance. add and remove route an
 * item by its notificationHelper value. Setting a non-null listener makes every existing tracker
 * flush its pending changes to it.
 */
package dralalio.launcher.notification

import app.launcher.PackageUser

class NotificationGroups {
    private val entries: MutableMap<PackageUser, ActiveNotificationTracker> = HashMap()

    private var listener: GroupListener? = null

    interface GroupListener {
        fun onChanged(user: PackageUser, empty: Boolean)
    }

    fun setListener(groupListener: GroupListener?): Unit {
        listener = groupListener
        if (groupListener != null) {
            for (group in entries.values) {
                group.flushPending(groupListener)
            }
        }
    }

    fun getListener(): GroupListener? {
        return listener
    }

    fun getKeys(): Set<PackageUser> {
        return entries.keys
    }

    fun getGroup(key: PackageUser): ActiveNotificationTracker? {
        return entries[key]
    }

    fun getGroups(): Collection<ActiveNotificationTracker> {
        return entries.values
    }

    /**
     * Each tracker is cleared but stays in the map, so getKeys still returns every key afterward.
     */
    fun flushAll(): Unit {
        for (key in entries.keys) {
            entries[key]?.clear()
        }
    }

    private fun addToGroup(key: PackageUser, trackerItem: NotificationItem): Unit {
        val group = entries[key]
        if (group != null) {
            group.add(trackerItem)
        } else {
            // The tracker is built with its first item, so a new group is never empty here.
            val group2 = ActiveNotificationTracker(trackerItem, key, this)
            entries[key] = group2
        }
    }

    private fun removeFromGroup(key: PackageUser, trackerItem: NotificationItem): Unit {
        // Removing from a key with no group does nothing.
        val group = entries[key] ?: return

        if (group.remove(trackerItem)) {
            group.items.isEmpty()
        }
    }

    fun add(item: NotificationItem): Unit {
        addToGroup(item.notificationHelper, item)
    }

    fun remove(item: NotificationItem): Unit {
        removeFromGroup(item.notificationHelper, item)
    }
}
