package app.launcher

/**
 * Base for the row store; the concrete members only forward to the abstract queries, turning null
 * results into empty lists where they handle them.
 */
abstract class AbstractStorage {
    // Stores the level of every entry under the id of its key.
    open fun applyEntries(entries: Array<MostUsedApps.UsageEntry?>) {
        // Null entries are skipped. An entry whose key type is not 0 stops the loop with
        // IllegalStateException, and the entries before it stay stored.
        for (entry in entries) {
            if (entry != null) {
                val key = entry.app.key
                check(key.type == 0)
                setFlag(key.id, entry.level)
            }
        }
    }
    /**
     * True only when the count is exactly 1, so two or more packages found give false.
     */
    fun allKnown(packages: List<String>): Boolean = countInstalled(packages) == 1
    abstract fun getBlob(packageName: String, presetName: String, definitionId: Long): ByteArray?
    abstract fun countInstalled(packages: List<String?>): Int
    abstract fun findId(packageName: String, name: String, definitionId: Long): Int?
    abstract fun deleteAll(entries: List<HiddenItem?>)
    abstract fun findEntry(packageName: String, name: String, definitionId: Long): HiddenItem?
    abstract fun removeEntries(vararg entries: HiddenItem?)
    abstract fun findIds(flags: Long, limit: Int): List<Int>
    /** The ids of the activities of user [user] installed at [since] or later, newest first, at most [limit]. */
    abstract fun findInstalledSince(since: Long, user: Long, limit: Int): List<Int>
    abstract fun findEntries(flag: Long): List<HiddenItem>
    abstract fun insert(result: List<HiddenItem?>)
    abstract fun getEntry(id: Int): HiddenItem?
    abstract fun delete(uids: List<Int>)
    /**
     * Same test as exists: status 1 gives true, any other status false.
     */
    fun isEnabled(packageName: String): Boolean = getStatus(packageName) == 1

    /** Every row of the table. */
    fun getAll(): List<HiddenItem> = entries.toList()

    /** Every row, to be changed in place and written back. */
    @get:JvmName("allRows")
    val all: Array<HiddenItem>
        get() = entries

    /** Whether [packageName] has a row. */
    fun exists(packageName: String): Boolean = getStatus(packageName) == 1

    /** The ids of the apps updated since [since], most used first, at most [limit]. */
    fun recentAppIds(since: Long, limit: Int): List<Int> =
        entries.filter { it.lastUpdatedDate >= since }.sortedByDescending { it.usage }.take(limit).map { it.id }

    /** Stores the usage of the ranked apps. */
    fun updateUsage(entries: Array<MostUsedApps.UsageEntry?>) = applyEntries(entries)
    abstract fun labels(): Array<AppInfo>
    abstract fun findForName(packageName: String, flags: Long): List<HiddenItem>?
    abstract fun getIcon(id: Int): ByteArray?
    abstract fun insertEntry(item: HiddenItem)
    /**
     * Called by applyEntries once per non-null entry, with its key id and level.
     */
    abstract fun setFlag(id: Int, level: Int)
    abstract val count: Int?
    abstract val entries: Array<HiddenItem>
    abstract val groups: Array<EntryGroup>
    abstract fun clear()
    abstract fun delete(result: HiddenItem)
    abstract fun findIdForPackage(packageName: String, flags: Long): Int?
    abstract fun findIdForName(packageName: String, flags: Long): IntArray?
    abstract fun removeIds(ids: IntArray)
    abstract fun getStatus(packageName: String): Int

    /** The ids of the rows of [packageName] of the user [user] (serial number). */
    /** The stored activities of a package of the user [user] (a serial number). */
    fun findEntries(packageName: String, user: Long): List<HiddenItem> = findForName(packageName, user) ?: emptyList()

    /**
     * A null array from findIdForName becomes an empty list, so callers never get null.
     */
    fun findIdsForName(packageName: String, user: Long): List<Int> = findIdForName(packageName, user)?.toList() ?: emptyList()

    /**
     * deleteIds and deleteByIds both pass the list unchanged to delete.
     */
    fun deleteIds(ids: List<Int>) = delete(ids)

    fun deleteByIds(ids: List<Int>) = delete(ids)

    /** The row of the activity [className] of [packageName] of the user [user]. */
    fun findHiddenItem(packageName: String, user: Long, className: String): HiddenItem? = findEntry(packageName, className, user)

    /** Writes the changed row of an app over the stored one. */
    fun deleteEntry(item: HiddenItem) = insert(listOf(item))

    /** The id the row of the activity got when it was inserted. */
    fun insertEntryId(packageName: String, className: String, user: Long): Int? = findId(packageName, className, user)

    /** Whether any of [packages] has a row (the lock screen looks for root apps). */
    fun existsByPackages(packages: List<String>): Boolean = countInstalled(packages) == 1

    /** The rows of [packageName] of the user [user] (serial number); none for no package. */
    fun findByPackage(packageName: String?, user: Long): List<HiddenItem> =
        packageName?.let { findForName(it, user) } ?: emptyList()

    /** The stored icon of the activity [className] of [packageName]; with no class, the icon of the package's first row. */
    fun findIconBytes(packageName: String, className: String?, user: Long): ByteArray? =
        (if (className != null) getBlob(packageName, className, user) else findByPackage(packageName, user).firstOrNull()?.icon)
            ?.takeIf { it.isNotEmpty() }

    /** The icon color of [packageName] of the user [user] (0: none), null when the package has no row. */
    fun accentByName(packageName: String, user: Long): Int? = findByPackage(packageName, user).firstOrNull()?.iconColor

    /** The id of the app [className] of [packageName] for [user], as the plug-in's edit resolves a profile's apps. */
    fun findAppId(packageName: String, className: String, user: Long): Int? = findId(packageName, className, user)

    /**
     * Same lookup as findAppId and insertEntryId, all three forwarding to findId.
     */
    fun findIdByComponent(packageName: String, className: String, user: Long): Int? = findId(packageName, className, user)
}
