package dralalio.launcher.icon

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import app.launcher.EntryKey

/** A row of the CustomIcon table: the icon a user chose for an item under a launcher icon pack. */
@Entity(
    tableName = "CustomIcon",
    primaryKeys = ["item_id", "item_type", "launcher_icon_pack_package_name", "suggestion_index"],
    indices = [Index("item_id", "item_type"), Index("launcher_icon_pack_package_name")]
)
/**
 * suggestion_index is part of the primary key together with the item, its type and the launcher
 * icon pack.
 */
class CustomIcon(
    @Embedded val itemKey: EntryKey,
    val flags: Int,
    @ColumnInfo(name = "icon_icon_pack_package_name") val iconPackPackageName: String,
    @ColumnInfo(name = "icon_resource_name") val iconResourceName: String?,
    @ColumnInfo(name = "launcher_icon_pack_package_name") val launcherPackageName: String,
    @ColumnInfo(name = "suggestion_index") val suggestionIndex: Int,
    val version: Int
) {
    /**
     * Stays null when the record carries no icon bytes.
     */
    var icon: ByteArray? = null

    @ColumnInfo(name = "icon_color")
    var iconColor: Int = 0

    fun setData(data: ByteArray) {
        icon = data
    }

    /**
     * Stores a colour: the hash from IconBitmapData is the icon's main colour.
     */
    fun setHash(color: Int) {
        iconColor = color
    }

    /** The columns the upload of custom icons reads: item id, icon pack, resource name, launcher icon pack. */
    class IconKey(val id: Int, val ippn: String?, val name: String?, val url: String)

    /** The stored icon and its color. */
    class IconData(val icon: ByteArray?, val iconColor: Int)
}
