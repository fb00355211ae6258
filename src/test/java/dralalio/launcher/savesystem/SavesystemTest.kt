/*
 * Checks the save system against SQLite in three ways. Two tests build an old schema by hand in
 * the empty database from openRaw, run a migration over it, and read the result back through
 * columns, tables and plain queries. The third opens an in-memory Room database, DaoTestDatabase,
 * and writes and reads through the widget, custom icon and usage DAOs. DaoTestDatabase_Impl gives
 * that Room database an open helper whose onCreate makes only the Widget, CustomIcon and Oc
 * tables. Each test opens its own database, so no rows pass between tests.
 */
package dralalio.launcher.savesystem

import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.robolectric.RuntimeEnvironment
import app.launcher.EntryKey
import app.launcher.UsageStatsSourceImpl
import dralalio.launcher.icon.CustomIcon
import dralalio.launcher.icon.CustomIconDaoImpl
import dralalio.launcher.widget.WidgetDaoImpl
import dralalio.launcher.widget.WidgetInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric supplies a plain android.app.Application as the context, so no application class of
 * the launcher is created for these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SavesystemTest {

    /**
     * Used both as the Context that AddUserColumnMigration needs and as the context of the
     * database builders.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A null name makes the framework helper open the database in memory. The version 1 callback
     * creates and upgrades nothing, so the database starts empty and each test lays down the old
     * schema itself.
     */
    private fun openRaw(): SupportSQLiteDatabase {
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(context)
            .name(null)
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {}
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            })
            .build()
        // Asking for writableDatabase is what actually opens the database and runs the empty
        // onCreate.
        return FrameworkSQLiteOpenHelperFactory().create(configuration).writableDatabase
    }

    private fun columns(db: SupportSQLiteDatabase, table: String): List<String> =
        db.query("PRAGMA table_info(`$table`)").use { cursor ->
            val names = ArrayList<String>()
            while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
            names
        }

    /**
     * sqlite_master also lists tables the framework creates on its own, such as android_metadata.
     * Callers only use containsAll, so those extra names do no harm.
     */
    private fun tables(db: SupportSQLiteDatabase): List<String> =
        db.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { cursor ->
            val names = ArrayList<String>()
            while (cursor.moveToNext()) names.add(cursor.getString(0))
            names
        }

    @Test
    fun migrationsFrom41AddRankAndUserColumns() {
        val db = openRaw()
        // AppEntity gets just the columns and index the migrations work on. The other three tables
        // hold only an id; of those, the test checks only NSCEntity afterwards.
        db.execSQL("CREATE TABLE AppEntity (id INTEGER PRIMARY KEY NOT NULL, package_name TEXT NOT NULL, class_name TEXT NOT NULL)")
        db.execSQL("CREATE INDEX index_AppEntity_package_name_class_name ON AppEntity (package_name, class_name)")
        db.execSQL("CREATE TABLE ShortcutEntity (id INTEGER PRIMARY KEY NOT NULL)")
        db.execSQL("CREATE TABLE WidgetEntity (id INTEGER PRIMARY KEY NOT NULL)")
        db.execSQL("CREATE TABLE NSCEntity (id INTEGER PRIMARY KEY NOT NULL)")
        // The row exists before migrating so the test can see which values the new columns give to
        // rows already stored.
        db.execSQL("INSERT INTO AppEntity (id, package_name, class_name) VALUES (1, 'a.b', 'a.b.Main')")

        // Rank is added first, then the user migration runs. That migration is built from the
        // context and the result is applied to the database.
        AddAppRankColumn(db)
        AddUserColumnMigration(context)(db)

        // The expected user is the serial number of the current user's handle, so the existing row
        // must carry that serial after migrating.
        val serial = (context.getSystemService(Context.USER_SERVICE) as UserManager)
            .getSerialNumberForUser(Process.myUserHandle())
        db.query("SELECT rank, user FROM AppEntity WHERE id = 1").use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals(0, cursor.getInt(0))
            assertEquals(serial, cursor.getLong(1))
        }
        assertTrue(columns(db, "NSCEntity").contains("user"))
    }

    @Test
    fun migrationFrom44CreatesStreamAndPurchaseTablesAndKeepsShortcuts() {
        val db = openRaw()
        // The Shortcut table as it stands before the migration, with no original_label,
        // original_icon or original_icon_color column.
        db.execSQL("CREATE TABLE IF NOT EXISTS Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL, 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Row 5 has label "Label", icon_color 7 and rank 2, which are read back to show that the
        // row survives the migration unchanged.
        db.execSQL("INSERT INTO Shortcut VALUES (5, 'a.b', NULL, 0, 's1', 'intent', '', 'Label', 'label', 0, NULL, 7, NULL, 0, 9, 0, 0, 1, 3, NULL, NULL, 2, NULL, 0)")

        CreateTablesMigration(db)

        assertTrue(tables(db).containsAll(listOf("Post", "VoteOption", "Purchase", "Shortcut")))
        assertTrue(columns(db, "Shortcut").containsAll(listOf("original_label", "original_icon", "original_icon_color")))
        db.query("SELECT label, icon_color, original_label, rank FROM Shortcut WHERE id = 5").use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals("Label", cursor.getString(0))
            assertEquals(7, cursor.getInt(1))
            // The new original_label column stays null for a row that existed before; it is not
            // filled from label.
            assertTrue(cursor.isNull(2))
            assertEquals(2, cursor.getInt(3))
        }
    }

    @Test
    fun daosWriteAndReadTheirTables() {
        // Room finds DaoTestDatabase_Impl by appending _Impl to the class name. Main-thread
        // queries are allowed because the DAOs are called straight from the test thread.
        val db = Room.inMemoryDatabaseBuilder(context, DaoTestDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        // The finally block closes the database even when an assertion fails.
        try {
            val widgets = WidgetDaoImpl(db)
            widgets.insert(WidgetInfo(0, "a.b", "a.b.Widget", 0L, 11L, 42, "Clock", "clock", 4, 2, 1, 0))
            val stored = widgets.getAll().single()
            assertEquals(42, stored.widgetId)
            assertEquals("a.b.Widget", stored.className)
            // The id is taken from the stored row rather than assumed, and looking up package
            // "a.b" for user 0 must return exactly that one id.
            assertArrayEquals(intArrayOf(stored.id), widgets.getIdsForPackage("a.b", 0L))

            val icons = CustomIconDaoImpl(db)
            icons.addRecord(EntryKey(3, 0), "pack.a", "ic_clock", byteArrayOf(1, 2), 0x123456, "pack.b")
            // The lookup repeats the 3, the 0 and the last string "pack.b" of the record, and must
            // hand back the same bytes and color.
            val icon = icons.createEntry(3, 0, "pack.b")!!
            assertArrayEquals(byteArrayOf(1, 2), icon.icon)
            assertEquals(0x123456, icon.iconColor)

            // Two Oc rows are written with raw SQL: date 100 for item (3, 0) and date 200 for item
            // (4, 2). Only 200 falls between 150 and 300, so only EntryKey(4, 2) is expected.
            db.openHelper.writableDatabase.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) VALUES (100, 3, 0, 0), (200, 4, 2, 0)")
            val sessions = UsageStatsSourceImpl(db).getSessions(150L, 300L)
            assertEquals(listOf(EntryKey(4, 2)), sessions.map { it.key })
        } finally {
            db.close()
        }
    }
}

/** A Room database over the tables of the DAOs under test, with the schema of [Database_Impl]. */
abstract class DaoTestDatabase : RoomDatabase()

/**
 * Room instantiates this class for DaoTestDatabase. The schema comes only from the onCreate below,
 * so the tables the DAOs use must be added there.
 */
class DaoTestDatabase_Impl : DaoTestDatabase() {

    /**
     * Uses the factory and name from Room's configuration. With the in-memory builder the name is
     * null, so the database lives in memory and disappears when closed.
     */
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // The id is AUTOINCREMENT, so each insert gets a new id; this is why the test
                // reads the id back instead of using 0.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Widget` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `widget_id` INTEGER NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `alignment` INTEGER NOT NULL, `flags` INTEGER NOT NULL)")
                // The four-column primary key lets one item hold several icon records that differ
                // in launcher pack or suggestion index.
                db.execSQL("CREATE TABLE IF NOT EXISTS `CustomIcon` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_icon_pack_package_name` TEXT NOT NULL, `icon_resource_name` TEXT, `launcher_icon_pack_package_name` TEXT NOT NULL, `suggestion_index` INTEGER NOT NULL, `version` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `item_type`, `launcher_icon_pack_package_name`, `suggestion_index`))")
                // date alone is the key, so two rows with the same date conflict; the test's rows
                // use 100 and 200.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Oc` (`date` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`date`))")
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    /**
     * Names the same three tables that onCreate makes, so Room tracks changes to each of them.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, "Widget", "CustomIcon", "Oc")

    /**
     * Left empty; no test calls it.
     */
    override fun clearAllTables() {}
}
