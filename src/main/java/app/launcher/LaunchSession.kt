package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

/** A row of the Oc table: one launch of the item [key] at [timestamp] (the date column). */
@Entity(tableName = "Oc", primaryKeys = ["date"])
class LaunchSession(
    @ColumnInfo(name = "date") val timestamp: Long,
    val flags: Int,
    @Embedded val key: EntryKey
)
