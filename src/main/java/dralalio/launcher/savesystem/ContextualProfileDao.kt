package dralalio.launcher.savesystem

import android.database.Cursor
import androidx.room.RoomDatabase
import app.launcher.AppShortcut
import app.launcher.ContextualProfile
import app.launcher.EntryKey

/**
 * The ContextualProfile table (one row per automation profile; its feed_type is the id of the profile's feed)
 * and the Feed rows of the profiles' apps. Written by hand: no annotation processing runs in this build.
 */
class ContextualProfileDao(private val database: RoomDatabase) {

    /**
     * The table is reached with raw SQL on the helper's writable database, fetched on every use.
     */
    private val db
        get() = database.openHelper.writableDatabase

    /**
     * Columns are found by name, so a query must select all five. A missing column throws
     * IllegalArgumentException.
     */
    private fun readProfile(c: Cursor) = ContextualProfile(
        feedType = c.getInt(c.getColumnIndexOrThrow("feed_type")),
        uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
        flags = c.getInt(c.getColumnIndexOrThrow("flags")),
        creationTime = c.getLong(c.getColumnIndexOrThrow("creation_time")),
        lastTriggerTime = c.getLong(c.getColumnIndexOrThrow("last_trigger_time"))
    )

    private fun profiles(sql: String, vararg args: Any?): List<ContextualProfile> =
        db.query(sql, args).use { c -> generateSequence { if (c.moveToNext()) readProfile(c) else null }.toList() }

    /** Stores [profile] (a new feed_type is given when it is 0); returns its feed_type. */
    fun insert(profile: ContextualProfile): Long {
        val values = android.content.ContentValues().apply {
            // With feed_type 0 the column is left out, so the database assigns it.
            if (profile.getFeedType() != 0) put("feed_type", profile.getFeedType())
            put("uuid", profile.getUuid())
            put("flags", profile.getFlags())
            put("creation_time", profile.getCreationTime())
            put("last_trigger_time", profile.getLastTriggerTime())
        }
        // Returns the new row's id, or -1 on failure. On a clash with an existing row, the old row
        // is replaced.
        return db.insert("ContextualProfile", android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE, values)
    }

    /**
     * The oldest profile comes first.
     */
    fun getProfiles(): List<ContextualProfile> = profiles("SELECT * FROM ContextualProfile ORDER BY creation_time")

    /**
     * If several rows share a uuid, which one is returned is not defined.
     */
    fun findByUuid(uuid: String): ContextualProfile? =
        profiles("SELECT * FROM ContextualProfile WHERE uuid = ?", uuid).firstOrNull()

    fun removeByUuid(uuid: String?) {
        // A null uuid matches no row, because uuid = NULL is never true in SQL.
        db.execSQL("DELETE FROM ContextualProfile WHERE uuid = ?", arrayOf<Any?>(uuid))
    }

    /** The items of feed [feedId] of [type], in their order. */
    fun getEntries(feedId: Int, type: Int): List<EntryKey> =
        db.query("SELECT item_id, item_type FROM Feed WHERE id = ? AND type = ? ORDER BY item_index", arrayOf<Any>(feedId, type)).use { c ->
            generateSequence { if (c.moveToNext()) EntryKey(c.getInt(0), c.getInt(1)) else null }.toList()
        }

    fun clearApps(feedId: Int, type: Int) {
        db.execSQL("DELETE FROM Feed WHERE id = ? AND type = ?", arrayOf<Any>(feedId, type))
    }

    /** Makes [apps] the items of feed [feedId] of [type]. */
    fun setApps(feedId: Int, type: Int, apps: List<AppShortcut>) {
        // Clear and refill run in one transaction, so a throw part way rolls back the clear as
        // well.
        database.beginTransaction()
        try {
            clearApps(feedId, type)
            // item_index is the list position, counted from 0, which getEntries orders by.
            apps.forEachIndexed { index, app ->
                db.execSQL(
                    "INSERT OR REPLACE INTO Feed (id, type, item_index, item_id, item_type) VALUES (?, ?, ?, ?, ?)",
                    arrayOf<Any>(feedId, type, index, app.itemId, app.itemType)
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }
}
