/*
 * Serves the App table through raw SQL on the Room database's writable SQLite handle. Every read
 * goes through query, which checks the transaction state and closes the cursor once its read
 * lambda returns. items turns each row into a HiddenItem and ints turns each row into its first
 * column. Multi-row writes and deletes run inside inTransaction, so they commit together or not at
 * all. Removal by items, by a single item or by an id array all ends in delete(uids), while clear
 * empties the table in one statement.
 */
package app.launcher

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The App table's DAO (Database_Impl serves it as contextualProfileDao()), written by hand since no annotation
 * processing runs in this build: one row per launcher activity of a user ([HiddenItem]).
 * The key of a row is (package_name, class_name, user).
 */
class AbstractStorageImpl(private val database: RoomDatabase) : AbstractStorage() {

    /**
     * Read from the open helper on every use, not kept in a field.
     */
    private val db: SupportSQLiteDatabase
        get() = database.openHelper.writableDatabase

    /**
     * Room's check for a suspending transaction runs first. use closes the cursor when read
     * returns or throws, so read must take everything it needs before returning.
     */
    private fun <T> query(sql: String, args: Array<out Any?>, read: (Cursor) -> T): T {
        database.assertNotSuspendingTransaction()
        return db.query(sql, args).use(read)
    }

    /**
     * generateSequence stops at the first null, which comes when moveToNext finds no further row,
     * so an empty result gives an empty list.
     */
    private fun items(sql: String, vararg args: Any?): List<HiddenItem> =
        query(sql, args) { cursor -> generateSequence { if (cursor.moveToNext()) readItem(cursor) else null }.toList() }

    /**
     * Only column 0 is read, so the SQL must select the wanted integer first.
     */
    private fun ints(sql: String, vararg args: Any?): List<Int> =
        query(sql, args) { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getInt(0) else null }.toList() }

    /**
     * Columns are found by name, so the order of SELECT * does not matter, but a missing column
     * throws. A null icon becomes an empty array.
     */
    private fun readItem(c: Cursor) = HiddenItem(
        id = c.getInt(c.getColumnIndexOrThrow("id")),
        packageName = c.getString(c.getColumnIndexOrThrow("package_name")),
        className = c.getString(c.getColumnIndexOrThrow("class_name")),
        user = c.getLong(c.getColumnIndexOrThrow("user")),
        flags = c.getInt(c.getColumnIndexOrThrow("flags")),
        icon = c.getBlob(c.getColumnIndexOrThrow("icon")) ?: ByteArray(0),
        iconColor = c.getInt(c.getColumnIndexOrThrow("icon_color")),
        versionCode = c.getLong(c.getColumnIndexOrThrow("version_code")),
        installDate = c.getLong(c.getColumnIndexOrThrow("install_date")),
        addedToDbDate = c.getLong(c.getColumnIndexOrThrow("added_to_db_date")),
        lastUpdatedDate = c.getLong(c.getColumnIndexOrThrow("last_updated_date")),
        label = c.getString(c.getColumnIndexOrThrow("label")),
        normalizedLabel = c.getString(c.getColumnIndexOrThrow("normalized_label")),
        categories = c.getInt(c.getColumnIndexOrThrow("categories")),
        storeCat = c.getInt(c.getColumnIndexOrThrow("store_cat")),
        usage = c.getInt(c.getColumnIndexOrThrow("usage")),
        rank = c.getInt(c.getColumnIndexOrThrow("rank"))
    )

    /**
     * setTransactionSuccessful is reached only when block returns normally; if block throws,
     * endTransaction rolls back everything block wrote and the exception propagates.
     */
    private fun inTransaction(block: () -> Unit) {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            block()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * An id of 0 means the row has no id yet: the id column and its placeholder are left out and
     * the id is left to the table. For example, id 7 gives 17 columns and 17 arguments, and id 0
     * gives 16. The argument order must match the column list.
     */
    private fun write(item: HiddenItem, replace: Boolean) {
        val idColumn = if (item.id != 0) "`id`," else ""
        val idMark = if (item.id != 0) "?," else ""
        val args = ArrayList<Any?>()
        if (item.id != 0) args.add(item.id)
        args.addAll(
            listOf(
                item.icon, item.label, item.normalizedLabel, item.packageName, item.className, item.user, item.flags,
                item.iconColor, item.versionCode, item.installDate, item.addedToDbDate, item.lastUpdatedDate,
                item.usage, item.rank, item.storeCat, item.categories
            )
        )
        // REPLACE deletes any row that conflicts on a unique key before inserting, while ABORT
        // fails the statement. Every call shown passes replace = true.
        db.execSQL(
            "INSERT OR ${if (replace) "REPLACE" else "ABORT"} INTO `App` ($idColumn`icon`,`label`,`normalized_label`," +
                "`package_name`,`class_name`,`user`,`flags`,`icon_color`,`version_code`,`install_date`,`added_to_db_date`," +
                "`last_updated_date`,`usage`,`rank`,`store_cat`,`categories`) VALUES ($idMark?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            args.toTypedArray()
        )
    }

    /**
     * presetName is matched against class_name and definitionId against user. The icon of the
     * first matching row is returned, or null when no row matches.
     */
    override fun getBlob(packageName: String, presetName: String, definitionId: Long): ByteArray? =
        query("SELECT icon FROM App WHERE package_name = ? AND class_name = ? AND user = ?", arrayOf(packageName, presetName, definitionId)) {
            if (it.moveToFirst()) it.getBlob(0) else null
        }

    /** 1 when any of [packages] has a row, else 0. */
    override fun countInstalled(packages: List<String?>): Int {
        // Null names are dropped. For example, ["a", null, "b"] yields "?,?" bound to a and b.
        val names = packages.filterNotNull()
        // With no names left, 0 is returned and no query is run.
        if (names.isEmpty()) return 0
        val marks = names.joinToString(",") { "?" }
        return query("SELECT EXISTS(SELECT 1 FROM App WHERE package_name IN ($marks))", names.toTypedArray()) {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * The first matching id, or null when no row matches.
     */
    override fun findId(packageName: String, name: String, definitionId: Long): Int? =
        ints("SELECT id FROM App WHERE package_name = ? AND class_name = ? AND user = ?", packageName, name, definitionId).firstOrNull()

    /**
     * Null entries are skipped and the remaining ids are deleted in one transaction.
     */
    override fun deleteAll(entries: List<HiddenItem?>) = delete(entries.filterNotNull().map { it.id })

    override fun findEntry(packageName: String, name: String, definitionId: Long): HiddenItem? =
        items("SELECT * FROM App WHERE package_name = ? AND class_name = ? AND user = ?", packageName, name, definitionId).firstOrNull()

    override fun removeEntries(vararg entries: HiddenItem?) = delete(entries.filterNotNull().map { it.id })

    /** The ids of the rows with any of [flags], most used first, at most [limit]. */
    override fun findIds(flags: Long, limit: Int): List<Int> =
        ints("SELECT id FROM App WHERE (flags & ?) != 0 ORDER BY usage DESC LIMIT ?", flags, limit)

    /**
     * Newest installs come first.
     */
    override fun findInstalledSince(since: Long, user: Long, limit: Int): List<Int> =
        ints("SELECT id FROM App WHERE install_date >= ? AND user = ? ORDER BY install_date DESC LIMIT ?", since, user, limit)

    /** The rows with any of the flags [flag]. */
    override fun findEntries(flag: Long): List<HiddenItem> = items("SELECT * FROM App WHERE (flags & ?) != 0", flag)

    /**
     * All rows are written in one transaction, so a failing write also undoes the rows written
     * before it.
     */
    override fun insert(result: List<HiddenItem?>) = inTransaction {
        result.filterNotNull().forEach { write(it, replace = true) }
    }

    override fun getEntry(id: Int): HiddenItem? = items("SELECT * FROM App WHERE id = ?", id).firstOrNull()

    /**
     * Each id gets its own DELETE, all inside one transaction. An id with no row changes nothing.
     */
    override fun delete(uids: List<Int>) {
        // An empty list returns before any transaction is opened.
        if (uids.isEmpty()) return
        inTransaction { uids.forEach { db.execSQL("DELETE FROM App WHERE id = ?", arrayOf<Any>(it)) } }
    }

    /**
     * The array follows the sort form of the labels.
     */
    override fun labels(): Array<AppInfo> =
        items("SELECT * FROM App ORDER BY normalized_label").map { AppInfo(it) }.toTypedArray()

    /** The rows of [packageName] of the user [flags] (its serial number). */
    override fun findForName(packageName: String, flags: Long): List<HiddenItem>? =
        items("SELECT * FROM App WHERE package_name = ? AND user = ?", packageName, flags).takeIf { it.isNotEmpty() }

    /**
     * The icon of row id, or null when there is no such row.
     */
    override fun getIcon(id: Int): ByteArray? =
        query("SELECT icon FROM App WHERE id = ?", arrayOf(id)) { if (it.moveToFirst()) it.getBlob(0) else null }

    override fun insertEntry(item: HiddenItem) = inTransaction { write(item, replace = true) }

    /** Stores the usage level of row [id]. */
    override fun setFlag(id: Int, level: Int) {
        // This writes the usage column, not flags, and runs outside any transaction.
        database.assertNotSuspendingTransaction()
        db.execSQL("UPDATE App SET usage = ? WHERE id = ?", arrayOf<Any>(level, id))
    }

    /** The highest id in use, null when the table is empty. */
    override val count: Int?
        get() = query("SELECT MAX(id) FROM App", emptyArray()) { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else null }

    /**
     * Every row, ordered by id.
     */
    override val entries: Array<HiddenItem>
        get() = items("SELECT * FROM App ORDER BY id").toTypedArray()

    /**
     * Always empty.
     */
    override val groups: Array<EntryGroup>
        get() = emptyArray()

    override fun clear() {
        database.assertNotSuspendingTransaction()
        db.execSQL("DELETE FROM App")
    }

    /**
     * Goes through delete(uids), so it runs in a transaction.
     */
    override fun delete(result: HiddenItem) = delete(listOf(result.id))

    /**
     * flags is matched against user; the first matching id is returned.
     */
    override fun findIdForPackage(packageName: String, flags: Long): Int? =
        ints("SELECT id FROM App WHERE package_name = ? AND user = ?", packageName, flags).firstOrNull()

    /**
     * An empty match yields null rather than an empty array.
     */
    override fun findIdForName(packageName: String, flags: Long): IntArray? =
        ints("SELECT id FROM App WHERE package_name = ? AND user = ?", packageName, flags).toIntArray().takeIf { it.isNotEmpty() }

    override fun removeIds(ids: IntArray) = delete(ids.toList())

    /** 1 when [packageName] has a row, else 0. */
    override fun getStatus(packageName: String): Int = countInstalled(listOf(packageName))
}
