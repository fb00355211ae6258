package app.launcher

import dralalio.launcher.scrollbar.ItemKind
import java.util.concurrent.atomic.AtomicLong

/**
 * Ids of list rows. A row of a stored item has the id (item type << 32 | item id), as the row of a widget preview
 * (6 << 32 | 3); rows without an item take ids from a counter above all of these.
 */
class ItemDefaults private constructor() {

    /**
     * Counter ids start at (1 shl 48) + 1. That is above every idOf id whose type is below 65536,
     * so the two kinds of id cannot meet for such types.
     */
    private val counter = AtomicLong(1L shl 48)

    /**
     * Atomic, so concurrent calls still get distinct ids.
     */
    fun nextId(): Long = counter.incrementAndGet()

    /** An id for a row that shows a default icon. */
    fun defaultIcon(): Long = nextId()

    companion object {
        private const val TYPE_SECTION = 7L
        private const val TYPE_CHOICE = 8L

        val instance = ItemDefaults()

        val defaults: ItemDefaults get() = instance

        // The id is masked to 32 bits so that a negative id does not spill into the type. For
        // example, idOf(6, 3) = 6 * 2^32 + 3 = 25769803779.
        fun idOf(type: Int, id: Int): Long = (type.toLong() shl 32) or (id.toLong() and 0xFFFFFFFFL)

        fun touchBounds(item: ItemInfo): Long = idOf(item.key.type, item.key.id)

        // Section rows use type 7 and choice rows type 8, so the two never share an id.
        fun defaultId(kind: ItemKind): Long = (TYPE_SECTION shl 32) or kind.ordinal.toLong()

        fun labelFor(choice: Choice): Long = (TYPE_CHOICE shl 32) or choice.ordinal.toLong()
    }
}
