package dralalio.launcher.shortcut

import androidx.room.Transaction
import app.launcher.MostUsedApps

/** Room DAO of the Shortcut table; [ShortcutDaoImpl] implements it. */
interface ShortcutDao {

    fun getAllShortcuts(): List<CachedShortcutItem>

    /**
     * Null when no row matches the package, shortcut id and user serial.
     */
    fun findShortcutId(packageName: String, shortcutId: String, userId: Long): Int?

    fun queryShortcuts(packageName: String, activityName: String?, userId: Long): List<ShortcutEntity>

    fun updateShortcut(shortcut: ShortcutEntity)

    /** Sets the usage of shortcut [id]. */
    fun updateRank(id: Int, rank: Int)

    fun getIdsForPackage(packageName: String, userId: Long): IntArray

    fun getDynamicShortcuts(): List<ShortcutEntity>

    fun getPinnedShortcuts(): List<ShortcutEntity>

    fun getIdsForUser(type: Int): List<Int>

    fun getShortcutsForAll(): List<ShortcutEntity>

    /** Stores the usage tier of every shortcut entry, in one transaction. */
    @Transaction
    fun applyRankChanges(entries: List<MostUsedApps.UsageEntry>) {
        for (entry in entries) {
            val key = entry.app.key
            // Only shortcut entry keys (type 2) are ranked here; any other entry throws, and
            // inside the Room transaction none of the tiers is stored.
            check(key.type == 2)
            // The key id is the shortcut's row id, and the tier is written as its rank.
            updateRank(key.id, entry.tier)
        }
    }

    fun getShortcutsByComponent(packageName: String, className: String?, userId: Long): List<ShortcutEntity>

    /**
     * Null when no stored shortcut matches all three values.
     */
    fun getShortcut(packageName: String, shortcutId: String, userId: Long): ShortcutEntity?

    fun deleteShortcuts(ids: IntArray)

    /**
     * Updates rows that are already stored; use insertShortcuts for new rows.
     */
    fun updateShortcuts(shortcuts: List<ShortcutEntity>)

    fun insertShortcuts(shortcuts: List<ShortcutEntity>)

    fun getShortcutAt(id: Int): ShortcutEntity?

    fun insertShortcut(shortcut: ShortcutEntity)

    fun getShortcutsByUser(userId: Long): List<ShortcutEntity>

    fun getIdByPackage(packageName: String, installTime: Long): Int?

    fun deleteShortcutsById(ids: List<Int>)

    fun getMaxIdForUser(userId: Long): Int?

    fun removeShortcutsForUser(userId: Int)

    fun clearShortcuts()

    fun insertOrReplaceShortcut(shortcut: ShortcutEntity)

    fun getShortcutsForPackage(packageName: String, userId: Long): List<CachedShortcutItem>

    // The names the launcher's callers use (ShortcutDaoImpl serves each with the query named in its comment).

    /** Every stored shortcut (as getShortcutsForAll). */
    fun getAll(): List<ShortcutEntity>

    /** The stored shortcuts of users other than [mainUserSerial]. */
    fun getOthersForUser(mainUserSerial: Long): List<ShortcutEntity>

    /** The shortcut of item [id] (as getShortcutAt). */
    fun getShortcut(id: Int): ShortcutEntity?

    /** Deletes the shortcuts [ids] (as deleteShortcuts). */
    fun deleteIds(ids: IntArray)

    /** Deletes the shortcuts [ids] (as deleteShortcutsById). */
    fun removeShortcutIds(ids: List<Int>)

    /** Stores the usage tier of every entry (as applyRankChanges). */
    fun updateUsage(entries: List<MostUsedApps.UsageEntry>)
}
