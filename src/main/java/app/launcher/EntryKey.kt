package app.launcher

import androidx.room.ColumnInfo

/**
 * The key of a launcher item: its id and its type (0 app, 1 widget, 2 shortcut, ...). Tables that point at
 * an item (CustomIcon, Feed, Oc) hold it in their item_id and item_type columns.
 */
data class EntryKey(
    @ColumnInfo(name = "item_id") val id: Int,
    @ColumnInfo(name = "item_type") val type: Int
) {
    /** The id part, as the item and session code call it. */
    val itemId: Int get() = id

    /** The item type (0 app, 2 shortcut ...). */
    val kind: Int get() = type
}
