package app.launcher

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A contextual profile an automation app (Tasker, Automate, MacroDroid) switches on and off: a row of the
 * ContextualProfile table. Its apps are stored as feed entries under [feedType].
 */
@Entity(tableName = "ContextualProfile", indices = [Index(value = ["uuid"], unique = true)])
class ContextualProfile(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "feed_type")
    var feedType: Int,
    @ColumnInfo(name = "uuid")
    val uuid: String,
    @ColumnInfo(name = "flags")
    var flags: Int,
    @ColumnInfo(name = "creation_time")
    val creationTime: Long,
    @ColumnInfo(name = "last_trigger_time")
    var lastTriggerTime: Long,
)
