package app.launcher

/** Room DAO of the Feed table; [ShortcutStoreImpl] implements it. */
abstract class ShortcutStore {

    abstract fun findByType(type: Int): Array<SaveEntry>

    abstract fun clear()
}
