package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

/** A row of the Feed table: the item at [itemIndex] of feed [id] of the given [type]. */
@Entity(tableName = "Feed", primaryKeys = ["id", "type", "item_index"])
class SaveEntry(
    val id: Int,
    val type: Int,
    @ColumnInfo(name = "item_index") val itemIndex: Int,
    @Embedded val itemKey: EntryKey
)
