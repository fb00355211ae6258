package app.launcher

/** Room DAO of the Feed table; [ShortcutStoreImpl] implements it. */
abstract class ShortcutStore {

    /**
     * Rows of every feed of this type, sorted by feed id, then item index.
     */
    abstract fun findByType(type: Int): Array<SaveEntry>

    /**
     * Deletes every row of the Feed table, of all types.
     */
    abstract fun clear()

    /** The apps [itemIds] were removed: they leave the feed of type [feedType]. */
    abstract fun setFlags(itemIds: List<Int>, feedType: Int)

    /** Takes the item [itemId] of [itemType] out of every feed. */
    abstract fun removeItem(itemId: Int, itemType: Int)

    /** Takes the item [key] out of every feed ([feedType] names the feed it was removed from). */
    fun markDeleted(key: EntryKey, feedType: Int) = removeItem(key.id, key.type)
}
