package dralalio.launcher.savesystem

import androidx.room.RoomDatabase
import app.launcher.ItemInfo

/** Writes the Feed table: the ordered items of one feed (id and type). */
class FeedStore(private val database: RoomDatabase) {

    /** Makes [items] the content of feed [id] of [type], in their order. */
    fun save(id: Int, type: Int, items: List<ItemInfo>) {
        val db = database.openHelper.writableDatabase
        database.beginTransaction()
        try {
            // Delete and insert run in one transaction. The old items go even when items is empty,
            // and a failed insert rolls back the delete.
            db.execSQL("DELETE FROM Feed WHERE id = ? AND type = ?", arrayOf<Any>(id, type))
            items.forEachIndexed { index, item ->
                db.execSQL(
                    "INSERT OR REPLACE INTO Feed (id, type, item_index, item_id, item_type) VALUES (?, ?, ?, ?, ?)",
                    arrayOf<Any>(id, type, index, item.itemId, item.itemType)
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }
}
