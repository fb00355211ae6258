package app.launcher

import android.content.ComponentName

/** Room DAO of the Oc table (the launches of items); [UsageStatsSourceImpl] implements it. */
abstract class UsageStatsSource {

    /** The launches from [start] to [end] (milliseconds), oldest first. */
    abstract fun getSessions(start: Long, end: Long): Array<LaunchSession>

    /**
     * Deletes every launch in the table.
     */
    abstract fun clear()

    /** Deletes the launches of the item [itemId] of [itemType]. */
    abstract fun removeSession(itemId: Int, itemType: Int)

    /** The widget manager's name: the item [id] of [type] was deleted. */
    fun markDeleted(id: Int, type: Int) = removeSession(id, type)

    /** Deletes the launches of the items [keys] (their rows are being removed). */
    fun updateKeys(keys: List<EntryKey>) = keys.forEach { removeSession(it.id, it.type) }

    /** Deletes the launches of the removed items [keys]. */
    fun deleteAll(keys: List<EntryKey>) = updateKeys(keys)
    /** Deletes the launches of the items [keys] (items that were removed). */
    abstract fun deleteEntries(keys: List<EntryKey>)

    /** The number of launches from [start] to [end]. */
    fun countApps(start: Long, end: Long): Int = getSessions(start, end).size

    /** The first launch from [start] to [end]. */
    fun firstStatFor(start: Long, end: Long): LaunchSession? = getSessions(start, end).firstOrNull()

    /** The last launch from [start] to [end]. */
    fun lastStatFor(start: Long, end: Long): LaunchSession? = getSessions(start, end).lastOrNull()

    /** The launches of each app (item type 0) from [start] to [end], most launched first. */
    abstract fun queryUsage(start: Long, end: Long): List<AppUsage>
}

/** How often the app [component] was launched. */
class AppUsage(val component: ComponentName, val count: Int)

/**
 * The table stores this value in its "date" column.
 */
val LaunchSession.timeStamp: Long
    get() = timestamp
