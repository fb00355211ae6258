/*
 * Defines the SQLite schema behind the abstract Database and hands out its data-access objects.
 * createOpenHelper builds a RoomOpenHelper whose delegate creates or drops ten tables and checks
 * that each table's columns, keys and indices match the expected layout. The delegate also turns
 * on foreign keys when a connection opens and passes lifecycle events on to the registered
 * callbacks. The InvalidationTracker watches the same ten tables so observers learn of writes, and
 * clearAllTables empties them all in one transaction. Each DAO accessor builds its implementation
 * on first call with this database as argument and returns that same instance on later calls.
 */
package dralalio.launcher.savesystem;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.launcher.AbstractStorage;
import app.launcher.AbstractStorageImpl;
import androidx.room.util.DBUtil;
import app.launcher.ShortcutStore;
import app.launcher.ShortcutStoreImpl;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.util.TableInfo;
import app.launcher.UsageStatsSource;
import app.launcher.UsageStatsSourceImpl;

import dralalio.launcher.icon.AbstractLogger;
import dralalio.launcher.icon.CustomIconDaoImpl;
import dralalio.launcher.purchase.PurchaseDao;
import dralalio.launcher.purchase.PurchaseDaoImpl;
import dralalio.launcher.shortcut.ShortcutDao;
import dralalio.launcher.shortcut.ShortcutDaoImpl;
import dralalio.launcher.stream.PostDataSource;
import dralalio.launcher.stream.PostVoteDaoImpl;
import dralalio.launcher.widget.WidgetDao;
import dralalio.launcher.widget.WidgetDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete Database. The SQL strings, the TableInfo expectations and the invalidation table list
 * all name the same ten tables, so a column or table change has to be made in all three places and
 * in the identity hash.
 */
public final class Database_Impl extends Database {
    /**
     * Holds the WidgetDaoImpl built by widgetDao(). It is null until the first call, and volatile
     * so the unlocked null check in the accessor sees an instance fully built by another thread.
     */
    private volatile WidgetDao widgetDao;

    /**
     * Holds the AbstractStorageImpl built by contextualProfileDao(). It is created lazily under
     * the same lock as the other DAO fields.
     */
    private volatile AbstractStorage contextualProfileDao;

    /**
     * Holds the ShortcutDaoImpl built by shortcutDao(). It stays null until that accessor first
     * runs.
     */
    private volatile ShortcutDao shortcutDao;

    /**
     * Holds the ShortcutStoreImpl built by saveDao(). It is lazily created and then reused for the
     * life of this database object.
     */
    private volatile ShortcutStore saveDao;

    /**
     * Holds the UsageStatsSourceImpl built by sessionDao(). It follows the same volatile
     * double-checked pattern.
     */
    private volatile UsageStatsSource sessionDao;

    /**
     * Holds the CustomIconDaoImpl returned, typed as AbstractLogger, by iconDao().
     */
    private volatile AbstractLogger iconDao;

    /**
     * Holds the PostVoteDaoImpl returned, typed as PostDataSource, by streamDao().
     */
    private volatile PostDataSource streamDao;

    /**
     * Holds the PurchaseDaoImpl built by purchaseDao(). It is null until the first call.
     */
    private volatile PurchaseDao purchaseDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper uses the version 47 given to the delegate and the two hash strings passed
        // after it to decide whether to create tables, migrate, drop and recreate, or validate the
        // existing schema. Changing any table below without raising this number and updating the
        // hashes leaves existing installs failing validation.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(47) {
            @Override
            public void createAllTables(
                SupportSQLiteDatabase _db) {
                // App rows get their id from AUTOINCREMENT. Every column is NOT NULL, so an insert
                // that leaves icon or any text field null is rejected by SQLite.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `App` (`icon` BLOB NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_color` INTEGER NOT NULL, `version_code` INTEGER NOT NULL, `install_date` INTEGER NOT NULL, `added_to_db_date` INTEGER NOT NULL, `last_updated_date` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `store_cat` INTEGER NOT NULL, `categories` INTEGER NOT NULL)");
                // The unique index rejects a second App row with the same package_name, class_name
                // and user. For example, the same package and class under user 0 and user 10 gives
                // two rows, but the same triple twice conflicts.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `app_entity_pcu_index` ON `App` (`package_name`, `class_name`, `user`)");
                // Feed has no single id column. A row is identified by the triple (id, type,
                // item_index), so the same item_id may appear at several indexes.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Feed` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `item_index` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`, `item_index`))");
                // feed_type is the autoincrement key here, and uuid is held unique by the index on
                // the next line.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ContextualProfile` (`feed_type` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `flags` INTEGER NOT NULL, `creation_time` INTEGER NOT NULL, `last_trigger_time` INTEGER NOT NULL)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ContextualProfile_uuid` ON `ContextualProfile` (`uuid`)");
                // Oc is keyed by date alone, so two rows with the same date value conflict.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Oc` (`date` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                // Shortcut has no index besides its autoincrement id. icon, class_name,
                // original_label, original_icon, icon_res and long_label are the only nullable
                // columns.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Shortcut` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)");
                // Widget has an autoincrement id and no other index or uniqueness rule. Duplicate
                // package/class/user rows are therefore allowed by the schema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Widget` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `widget_id` INTEGER NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `alignment` INTEGER NOT NULL, `flags` INTEGER NOT NULL)");
                // CustomIcon's primary key is (item_id, item_type,
                // launcher_icon_pack_package_name, suggestion_index) in that order. One item can
                // store one row per icon pack and suggestion slot.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `CustomIcon` (`icon` BLOB, `icon_color` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_icon_pack_package_name` TEXT NOT NULL, `icon_resource_name` TEXT, `launcher_icon_pack_package_name` TEXT NOT NULL, `suggestion_index` INTEGER NOT NULL, `version` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `item_type`, `launcher_icon_pack_package_name`, `suggestion_index`))");
                // A non-unique index on the first two key columns, for lookups by item regardless
                // of icon pack.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomIcon_item_id_item_type` ON `CustomIcon` (`item_id`, `item_type`)");
                // A second non-unique index, for lookups or deletes by launcher icon pack alone.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomIcon_launcher_icon_pack_package_name` ON `CustomIcon` (`launcher_icon_pack_package_name`)");
                // Purchase rows are keyed by purchase_token. jwt is the only column allowed to be
                // null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Purchase` (`purchase_token` TEXT NOT NULL, `sku` TEXT NOT NULL, `purchase_time` INTEGER NOT NULL, `order_id` TEXT NOT NULL, `jwt` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`purchase_token`))");
                // Post is keyed by id with no autoincrement, so ids come from the inserted data.
                // img_url and content may be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Post` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `img_url` TEXT, `content` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `VoteOption` (`id` INTEGER NOT NULL, `post` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`post`) REFERENCES `Post`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
                // Indexes the foreign-key column so cascading deletes and lookups by post do not
                // scan the whole VoteOption table.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_VoteOption_post` ON `VoteOption` (`post`)");
                // Room's bookkeeping table. It is not in the drop list, the invalidation list or
                // clearAllTables.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id with INSERT OR REPLACE keeps exactly one row. The hash stored here
                // equals the first hash passed to RoomOpenHelper below, and a later open compares
                // the two.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b7cabc2deebb0a6b4e84ee4a5e860da')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `App`");
                _db.execSQL("DROP TABLE IF EXISTS `Feed`");
                _db.execSQL("DROP TABLE IF EXISTS `ContextualProfile`");
                _db.execSQL("DROP TABLE IF EXISTS `Oc`");
                _db.execSQL("DROP TABLE IF EXISTS `Shortcut`");
                _db.execSQL("DROP TABLE IF EXISTS `Widget`");
                _db.execSQL("DROP TABLE IF EXISTS `CustomIcon`");
                _db.execSQL("DROP TABLE IF EXISTS `Purchase`");
                _db.execSQL("DROP TABLE IF EXISTS `Post`");
                _db.execSQL("DROP TABLE IF EXISTS `VoteOption`");
                // mCallbacks may be null when no callbacks were registered, so the loop is skipped
                // rather than failing.
                if (Database_Impl.this.mCallbacks != null) {
                    for (int i = 0, _size = Database_Impl.this.mCallbacks.size(); i < _size; i++) {
                        Database_Impl.this.mCallbacks.get(i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (Database_Impl.this.mCallbacks != null) {
                    for (int i = 0, _size = Database_Impl.this.mCallbacks.size(); i < _size; i++) {
                        Database_Impl.this.mCallbacks.get(i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                Database_Impl.this.mDatabase = _db;
                // SQLite's foreign_keys setting is per connection and off by default, so it is set
                // on every open. Without it the VoteOption cascade on Post would not fire.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Lets the InvalidationTracker prepare its triggers on this connection so writes
                // to the tracked tables can be reported to observers.
                Database_Impl.this.internalInitInvalidationTracker(_db);
                if (Database_Impl.this.mCallbacks != null) {
                    for (int i = 0, _size = Database_Impl.this.mCallbacks.size(); i < _size; i++) {
                        Database_Impl.this.mCallbacks.get(i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes FTS sync triggers before a migration runs. The tables created above
                // include no FTS tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Compares the expected layout of every table with the one found in the database.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(
                SupportSQLiteDatabase _db) {
                // The map capacity of 17 matches the App column count. In each TableInfo.Column
                // the fourth argument is the column's position in the primary key, where 0 means
                // not part of the key, and null is the expected default value.
                final HashMap<String, TableInfo.Column> _columnsApp = new HashMap<>(17);
                final TableInfo.Column _columnIcon = new TableInfo.Column("icon", "BLOB", true, 0, null, 1);
                _columnsApp.put("icon", _columnIcon);
                final TableInfo.Column _columnLabel = new TableInfo.Column("label", "TEXT", true, 0, null, 1);
                _columnsApp.put("label", _columnLabel);
                final TableInfo.Column _columnNormalizedLabel = new TableInfo.Column("normalized_label", "TEXT", true, 0, null, 1);
                _columnsApp.put("normalized_label", _columnNormalizedLabel);
                // id is the only App column with key position 1, matching its INTEGER PRIMARY KEY
                // declaration.
                final TableInfo.Column _columnId = new TableInfo.Column("id", "INTEGER", true, 1, null, 1);
                _columnsApp.put("id", _columnId);
                final TableInfo.Column _columnPackageName = new TableInfo.Column("package_name", "TEXT", true, 0, null, 1);
                _columnsApp.put("package_name", _columnPackageName);
                final TableInfo.Column _columnClassName = new TableInfo.Column("class_name", "TEXT", true, 0, null, 1);
                _columnsApp.put("class_name", _columnClassName);
                final TableInfo.Column _columnUser = new TableInfo.Column("user", "INTEGER", true, 0, null, 1);
                _columnsApp.put("user", _columnUser);
                final TableInfo.Column _columnFlags = new TableInfo.Column("flags", "INTEGER", true, 0, null, 1);
                _columnsApp.put("flags", _columnFlags);
                final TableInfo.Column _columnIconColor = new TableInfo.Column("icon_color", "INTEGER", true, 0, null, 1);
                _columnsApp.put("icon_color", _columnIconColor);
                final TableInfo.Column _columnVersionCode = new TableInfo.Column("version_code", "INTEGER", true, 0, null, 1);
                _columnsApp.put("version_code", _columnVersionCode);
                final TableInfo.Column _columnInstallDate = new TableInfo.Column("install_date", "INTEGER", true, 0, null, 1);
                _columnsApp.put("install_date", _columnInstallDate);
                final TableInfo.Column _columnAddedToDbDate = new TableInfo.Column("added_to_db_date", "INTEGER", true, 0, null, 1);
                _columnsApp.put("added_to_db_date", _columnAddedToDbDate);
                final TableInfo.Column _columnLastUpdatedDate = new TableInfo.Column("last_updated_date", "INTEGER", true, 0, null, 1);
                _columnsApp.put("last_updated_date", _columnLastUpdatedDate);
                final TableInfo.Column _columnUsage = new TableInfo.Column("usage", "INTEGER", true, 0, null, 1);
                _columnsApp.put("usage", _columnUsage);
                final TableInfo.Column _columnRank = new TableInfo.Column("rank", "INTEGER", true, 0, null, 1);
                _columnsApp.put("rank", _columnRank);
                final TableInfo.Column _columnStoreCat = new TableInfo.Column("store_cat", "INTEGER", true, 0, null, 1);
                _columnsApp.put("store_cat", _columnStoreCat);
                final TableInfo.Column _columnCategories = new TableInfo.Column("categories", "INTEGER", true, 0, null, 1);
                _columnsApp.put("categories", _columnCategories);
                // App declares no foreign keys, so an empty set is expected. Any foreign key found
                // on disk makes the comparison fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysApp = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesApp = new HashSet<>(1);
                // The index must match by name, uniqueness and column order. The same columns in
                // another order would not be equal.
                _indicesApp.add(new TableInfo.Index("app_entity_pcu_index", true, Arrays.asList("package_name", "class_name", "user")));
                final TableInfo _infoApp = new TableInfo("App", _columnsApp, _foreignKeysApp, _indicesApp);
                // Reads the table's real columns, foreign keys and indices from the open database
                // for comparison with the expected TableInfo.
                final TableInfo _existingApp = TableInfo.read(_db, "App");
                // The first mismatch returns at once with both layouts in the message, so tables
                // after the failing one are not checked in that pass.
                if (! _infoApp.equals(_existingApp)) {
                    return new RoomOpenHelper.ValidationResult(false, "App(dralalio.launcher.app.AppEntity).\n"
                            + " Expected:\n" + _infoApp + "\n"
                            + " Found:\n" + _existingApp);
                }
                final HashMap<String, TableInfo.Column> _columnsFeed = new HashMap<>(5);
                // Feed's key positions 1, 2 and 3 go to id, type and item_index, mirroring PRIMARY
                // KEY(id, type, item_index). item_id and item_type get 0.
                final TableInfo.Column _columnIdFeed = new TableInfo.Column("id", "INTEGER", true, 1, null, 1);
                _columnsFeed.put("id", _columnIdFeed);
                final TableInfo.Column _columnType = new TableInfo.Column("type", "INTEGER", true, 2, null, 1);
                _columnsFeed.put("type", _columnType);
                final TableInfo.Column _columnItemIndex = new TableInfo.Column("item_index", "INTEGER", true, 3, null, 1);
                _columnsFeed.put("item_index", _columnItemIndex);
                final TableInfo.Column _columnItemId = new TableInfo.Column("item_id", "INTEGER", true, 0, null, 1);
                _columnsFeed.put("item_id", _columnItemId);
                final TableInfo.Column _columnItemType = new TableInfo.Column("item_type", "INTEGER", true, 0, null, 1);
                _columnsFeed.put("item_type", _columnItemType);
                final HashSet<TableInfo.ForeignKey> _foreignKeysFeed = new HashSet<>(0);
                // Feed has no secondary index, so an index added on disk would count as a
                // mismatch.
                final HashSet<TableInfo.Index> _indicesFeed = new HashSet<>(0);
                final TableInfo _infoFeed = new TableInfo("Feed", _columnsFeed, _foreignKeysFeed, _indicesFeed);
                final TableInfo _existingFeed = TableInfo.read(_db, "Feed");
                if (! _infoFeed.equals(_existingFeed)) {
                    return new RoomOpenHelper.ValidationResult(false, "Feed(dralalio.launcher.item_info.feed.FeedEntity).\n"
                            + " Expected:\n" + _infoFeed + "\n"
                            + " Found:\n" + _existingFeed);
                }
                final HashMap<String, TableInfo.Column> _columnsContextualProfile = new HashMap<>(5);
                // feed_type carries key position 1 because it is ContextualProfile's autoincrement
                // primary key.
                final TableInfo.Column _columnFeedType = new TableInfo.Column("feed_type", "INTEGER", true, 1, null, 1);
                _columnsContextualProfile.put("feed_type", _columnFeedType);
                final TableInfo.Column _columnUuid = new TableInfo.Column("uuid", "TEXT", true, 0, null, 1);
                _columnsContextualProfile.put("uuid", _columnUuid);
                final TableInfo.Column _columnFlagsContextualProfile = new TableInfo.Column("flags", "INTEGER", true, 0, null, 1);
                _columnsContextualProfile.put("flags", _columnFlagsContextualProfile);
                final TableInfo.Column _columnCreationTime = new TableInfo.Column("creation_time", "INTEGER", true, 0, null, 1);
                _columnsContextualProfile.put("creation_time", _columnCreationTime);
                final TableInfo.Column _columnLastTriggerTime = new TableInfo.Column("last_trigger_time", "INTEGER", true, 0, null, 1);
                _columnsContextualProfile.put("last_trigger_time", _columnLastTriggerTime);
                final HashSet<TableInfo.ForeignKey> _foreignKeysContextualProfile = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesContextualProfile = new HashSet<>(1);
                // The expected unique index covers uuid alone, matching the CREATE UNIQUE INDEX
                // statement.
                _indicesContextualProfile.add(new TableInfo.Index("index_ContextualProfile_uuid", true, Arrays.asList("uuid")));
                final TableInfo _infoContextualProfile = new TableInfo("ContextualProfile", _columnsContextualProfile, _foreignKeysContextualProfile, _indicesContextualProfile);
                final TableInfo _existingContextualProfile = TableInfo.read(_db, "ContextualProfile");
                if (! _infoContextualProfile.equals(_existingContextualProfile)) {
                    return new RoomOpenHelper.ValidationResult(false, "ContextualProfile(dralalio.launcher.contextual.ContextualProfileEntity).\n"
                            + " Expected:\n" + _infoContextualProfile + "\n"
                            + " Found:\n" + _existingContextualProfile);
                }
                final HashMap<String, TableInfo.Column> _columnsOc = new HashMap<>(4);
                // date is Oc's only key column. The other three columns are plain NOT NULL
                // integers.
                final TableInfo.Column _columnDate = new TableInfo.Column("date", "INTEGER", true, 1, null, 1);
                _columnsOc.put("date", _columnDate);
                final TableInfo.Column _columnFlagsOc = new TableInfo.Column("flags", "INTEGER", true, 0, null, 1);
                _columnsOc.put("flags", _columnFlagsOc);
                final TableInfo.Column _columnItemIdOc = new TableInfo.Column("item_id", "INTEGER", true, 0, null, 1);
                _columnsOc.put("item_id", _columnItemIdOc);
                final TableInfo.Column _columnItemTypeOc = new TableInfo.Column("item_type", "INTEGER", true, 0, null, 1);
                _columnsOc.put("item_type", _columnItemTypeOc);
                final HashSet<TableInfo.ForeignKey> _foreignKeysOc = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesOc = new HashSet<>(0);
                final TableInfo _infoOc = new TableInfo("Oc", _columnsOc, _foreignKeysOc, _indicesOc);
                final TableInfo _existingOc = TableInfo.read(_db, "Oc");
                if (! _infoOc.equals(_existingOc)) {
                    return new RoomOpenHelper.ValidationResult(false, "Oc(dralalio.launcher.usage.OcEntity).\n"
                            + " Expected:\n" + _infoOc + "\n"
                            + " Found:\n" + _existingOc);
                }
                final HashMap<String, TableInfo.Column> _columnsShortcut = new HashMap<>(23);
                // notNull is false here, matching the nullable icon BLOB in the CREATE statement.
                // The other nullable Shortcut columns below carry false in the same way.
                final TableInfo.Column _columnIconShortcut = new TableInfo.Column("icon", "BLOB", false, 0, null, 1);
                _columnsShortcut.put("icon", _columnIconShortcut);
                final TableInfo.Column _columnIconColorShortcut = new TableInfo.Column("icon_color", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("icon_color", _columnIconColorShortcut);
                final TableInfo.Column _columnIdShortcut = new TableInfo.Column("id", "INTEGER", true, 1, null, 1);
                _columnsShortcut.put("id", _columnIdShortcut);
                final TableInfo.Column _columnPackageNameShortcut = new TableInfo.Column("package_name", "TEXT", true, 0, null, 1);
                _columnsShortcut.put("package_name", _columnPackageNameShortcut);
                // class_name may be null for Shortcut, unlike the NOT NULL class_name in App and
                // Widget.
                final TableInfo.Column _columnClassNameShortcut = new TableInfo.Column("class_name", "TEXT", false, 0, null, 1);
                _columnsShortcut.put("class_name", _columnClassNameShortcut);
                final TableInfo.Column _columnUserShortcut = new TableInfo.Column("user", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("user", _columnUserShortcut);
                final TableInfo.Column _columnShortcutId = new TableInfo.Column("shortcut_id", "TEXT", true, 0, null, 1);
                _columnsShortcut.put("shortcut_id", _columnShortcutId);
                final TableInfo.Column _columnLaunchIntents = new TableInfo.Column("launch_intents", "TEXT", true, 0, null, 1);
                _columnsShortcut.put("launch_intents", _columnLaunchIntents);
                final TableInfo.Column _columnCategoriesShortcut = new TableInfo.Column("categories", "TEXT", true, 0, null, 1);
                _columnsShortcut.put("categories", _columnCategoriesShortcut);
                final TableInfo.Column _columnLabelShortcut = new TableInfo.Column("label", "TEXT", true, 0, null, 1);
                _columnsShortcut.put("label", _columnLabelShortcut);
                final TableInfo.Column _columnOriginalLabel = new TableInfo.Column("original_label", "TEXT", false, 0, null, 1);
                _columnsShortcut.put("original_label", _columnOriginalLabel);
                final TableInfo.Column _columnNormalizedLabelShortcut = new TableInfo.Column("normalized_label", "TEXT", true, 0, null, 1);
                _columnsShortcut.put("normalized_label", _columnNormalizedLabelShortcut);
                final TableInfo.Column _columnFlagsShortcut = new TableInfo.Column("flags", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("flags", _columnFlagsShortcut);
                final TableInfo.Column _columnOriginalIcon = new TableInfo.Column("original_icon", "BLOB", false, 0, null, 1);
                _columnsShortcut.put("original_icon", _columnOriginalIcon);
                final TableInfo.Column _columnOriginalIconColor = new TableInfo.Column("original_icon_color", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("original_icon_color", _columnOriginalIconColor);
                final TableInfo.Column _columnTimeStamp = new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("time_stamp", _columnTimeStamp);
                final TableInfo.Column _columnTypeShortcut = new TableInfo.Column("type", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("type", _columnTypeShortcut);
                final TableInfo.Column _columnFallbackAppId = new TableInfo.Column("fallback_app_id", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("fallback_app_id", _columnFallbackAppId);
                final TableInfo.Column _columnAppId = new TableInfo.Column("app_id", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("app_id", _columnAppId);
                final TableInfo.Column _columnUsageShortcut = new TableInfo.Column("usage", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("usage", _columnUsageShortcut);
                final TableInfo.Column _columnIconRes = new TableInfo.Column("icon_res", "TEXT", false, 0, null, 1);
                _columnsShortcut.put("icon_res", _columnIconRes);
                final TableInfo.Column _columnLongLabel = new TableInfo.Column("long_label", "TEXT", false, 0, null, 1);
                _columnsShortcut.put("long_label", _columnLongLabel);
                final TableInfo.Column _columnRankShortcut = new TableInfo.Column("rank", "INTEGER", true, 0, null, 1);
                _columnsShortcut.put("rank", _columnRankShortcut);
                final HashSet<TableInfo.ForeignKey> _foreignKeysShortcut = new HashSet<>(0);
                // Shortcut expects no indices and no foreign keys beyond its key column.
                final HashSet<TableInfo.Index> _indicesShortcut = new HashSet<>(0);
                final TableInfo _infoShortcut = new TableInfo("Shortcut", _columnsShortcut, _foreignKeysShortcut, _indicesShortcut);
                final TableInfo _existingShortcut = TableInfo.read(_db, "Shortcut");
                if (! _infoShortcut.equals(_existingShortcut)) {
                    return new RoomOpenHelper.ValidationResult(false, "Shortcut(dralalio.launcher.shortcut.ShortcutEntity).\n"
                            + " Expected:\n" + _infoShortcut + "\n"
                            + " Found:\n" + _existingShortcut);
                }
                final HashMap<String, TableInfo.Column> _columnsWidget = new HashMap<>(12);
                // Widget's id is key position 1. The eleven other columns all carry 0 and notNull
                // true.
                final TableInfo.Column _columnIdWidget = new TableInfo.Column("id", "INTEGER", true, 1, null, 1);
                _columnsWidget.put("id", _columnIdWidget);
                final TableInfo.Column _columnPackageNameWidget = new TableInfo.Column("package_name", "TEXT", true, 0, null, 1);
                _columnsWidget.put("package_name", _columnPackageNameWidget);
                final TableInfo.Column _columnClassNameWidget = new TableInfo.Column("class_name", "TEXT", true, 0, null, 1);
                _columnsWidget.put("class_name", _columnClassNameWidget);
                final TableInfo.Column _columnUserWidget = new TableInfo.Column("user", "INTEGER", true, 0, null, 1);
                _columnsWidget.put("user", _columnUserWidget);
                final TableInfo.Column _columnTimeStampWidget = new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, 1);
                _columnsWidget.put("time_stamp", _columnTimeStampWidget);
                final TableInfo.Column _columnWidgetId = new TableInfo.Column("widget_id", "INTEGER", true, 0, null, 1);
                _columnsWidget.put("widget_id", _columnWidgetId);
                final TableInfo.Column _columnLabelWidget = new TableInfo.Column("label", "TEXT", true, 0, null, 1);
                _columnsWidget.put("label", _columnLabelWidget);
                final TableInfo.Column _columnNormalizedLabelWidget = new TableInfo.Column("normalized_label", "TEXT", true, 0, null, 1);
                _columnsWidget.put("normalized_label", _columnNormalizedLabelWidget);
                final TableInfo.Column _columnWidth = new TableInfo.Column("width", "INTEGER", true, 0, null, 1);
                _columnsWidget.put("width", _columnWidth);
                final TableInfo.Column _columnHeight = new TableInfo.Column("height", "INTEGER", true, 0, null, 1);
                _columnsWidget.put("height", _columnHeight);
                final TableInfo.Column _columnAlignment = new TableInfo.Column("alignment", "INTEGER", true, 0, null, 1);
                _columnsWidget.put("alignment", _columnAlignment);
                final TableInfo.Column _columnFlagsWidget = new TableInfo.Column("flags", "INTEGER", true, 0, null, 1);
                _columnsWidget.put("flags", _columnFlagsWidget);
                final HashSet<TableInfo.ForeignKey> _foreignKeysWidget = new HashSet<>(0);
                // Widget has no secondary index, so validation expects none on disk.
                final HashSet<TableInfo.Index> _indicesWidget = new HashSet<>(0);
                final TableInfo _infoWidget = new TableInfo("Widget", _columnsWidget, _foreignKeysWidget, _indicesWidget);
                final TableInfo _existingWidget = TableInfo.read(_db, "Widget");
                if (! _infoWidget.equals(_existingWidget)) {
                    return new RoomOpenHelper.ValidationResult(false, "Widget(dralalio.launcher.widget.WidgetEntity).\n"
                            + " Expected:\n" + _infoWidget + "\n"
                            + " Found:\n" + _existingWidget);
                }
                final HashMap<String, TableInfo.Column> _columnsCustomIcon = new HashMap<>(10);
                final TableInfo.Column _columnIconCustomIcon = new TableInfo.Column("icon", "BLOB", false, 0, null, 1);
                _columnsCustomIcon.put("icon", _columnIconCustomIcon);
                final TableInfo.Column _columnIconColorCustomIcon = new TableInfo.Column("icon_color", "INTEGER", true, 0, null, 1);
                _columnsCustomIcon.put("icon_color", _columnIconColorCustomIcon);
                final TableInfo.Column _columnFlagsCustomIcon = new TableInfo.Column("flags", "INTEGER", true, 0, null, 1);
                _columnsCustomIcon.put("flags", _columnFlagsCustomIcon);
                final TableInfo.Column _columnIconIconPackPackageName = new TableInfo.Column("icon_icon_pack_package_name", "TEXT", true, 0, null, 1);
                _columnsCustomIcon.put("icon_icon_pack_package_name", _columnIconIconPackPackageName);
                final TableInfo.Column _columnIconResourceName = new TableInfo.Column("icon_resource_name", "TEXT", false, 0, null, 1);
                _columnsCustomIcon.put("icon_resource_name", _columnIconResourceName);
                // Key positions follow the PRIMARY KEY clause, not the column order.
                // launcher_icon_pack_package_name is 3 and suggestion_index is 4, while item_id
                // (1) and item_type (2) are declared later in the list.
                final TableInfo.Column _columnLauncherIconPackPackageName = new TableInfo.Column("launcher_icon_pack_package_name", "TEXT", true, 3, null, 1);
                _columnsCustomIcon.put("launcher_icon_pack_package_name", _columnLauncherIconPackPackageName);
                final TableInfo.Column _columnSuggestionIndex = new TableInfo.Column("suggestion_index", "INTEGER", true, 4, null, 1);
                _columnsCustomIcon.put("suggestion_index", _columnSuggestionIndex);
                final TableInfo.Column _columnVersion = new TableInfo.Column("version", "INTEGER", true, 0, null, 1);
                _columnsCustomIcon.put("version", _columnVersion);
                final TableInfo.Column _columnItemIdCustomIcon = new TableInfo.Column("item_id", "INTEGER", true, 1, null, 1);
                _columnsCustomIcon.put("item_id", _columnItemIdCustomIcon);
                // item_type is key position 2, right after item_id. Swapping those numbers would
                // make validation fail against the created table.
                final TableInfo.Column _columnItemTypeCustomIcon = new TableInfo.Column("item_type", "INTEGER", true, 2, null, 1);
                _columnsCustomIcon.put("item_type", _columnItemTypeCustomIcon);
                final HashSet<TableInfo.ForeignKey> _foreignKeysCustomIcon = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesCustomIcon = new HashSet<>(2);
                // Both CustomIcon indices are non-unique, matching CREATE INDEX without UNIQUE.
                _indicesCustomIcon.add(new TableInfo.Index("index_CustomIcon_item_id_item_type", false, Arrays.asList("item_id", "item_type")));
                _indicesCustomIcon.add(new TableInfo.Index("index_CustomIcon_launcher_icon_pack_package_name", false, Arrays.asList("launcher_icon_pack_package_name")));
                final TableInfo _infoCustomIcon = new TableInfo("CustomIcon", _columnsCustomIcon, _foreignKeysCustomIcon, _indicesCustomIcon);
                final TableInfo _existingCustomIcon = TableInfo.read(_db, "CustomIcon");
                if (! _infoCustomIcon.equals(_existingCustomIcon)) {
                    return new RoomOpenHelper.ValidationResult(false, "CustomIcon(dralalio.launcher.icon.CustomIconEntity).\n"
                            + " Expected:\n" + _infoCustomIcon + "\n"
                            + " Found:\n" + _existingCustomIcon);
                }
                final HashMap<String, TableInfo.Column> _columnsPurchase = new HashMap<>(6);
                // purchase_token is TEXT and key position 1, so Purchase is keyed by a string
                // rather than an integer id.
                final TableInfo.Column _columnPurchaseToken = new TableInfo.Column("purchase_token", "TEXT", true, 1, null, 1);
                _columnsPurchase.put("purchase_token", _columnPurchaseToken);
                final TableInfo.Column _columnSku = new TableInfo.Column("sku", "TEXT", true, 0, null, 1);
                _columnsPurchase.put("sku", _columnSku);
                final TableInfo.Column _columnPurchaseTime = new TableInfo.Column("purchase_time", "INTEGER", true, 0, null, 1);
                _columnsPurchase.put("purchase_time", _columnPurchaseTime);
                final TableInfo.Column _columnOrderId = new TableInfo.Column("order_id", "TEXT", true, 0, null, 1);
                _columnsPurchase.put("order_id", _columnOrderId);
                // jwt carries notNull false, the only nullable Purchase column.
                final TableInfo.Column _columnJwt = new TableInfo.Column("jwt", "TEXT", false, 0, null, 1);
                _columnsPurchase.put("jwt", _columnJwt);
                final TableInfo.Column _columnFlagsPurchase = new TableInfo.Column("flags", "INTEGER", true, 0, null, 1);
                _columnsPurchase.put("flags", _columnFlagsPurchase);
                final HashSet<TableInfo.ForeignKey> _foreignKeysPurchase = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesPurchase = new HashSet<>(0);
                final TableInfo _infoPurchase = new TableInfo("Purchase", _columnsPurchase, _foreignKeysPurchase, _indicesPurchase);
                final TableInfo _existingPurchase = TableInfo.read(_db, "Purchase");
                if (! _infoPurchase.equals(_existingPurchase)) {
                    return new RoomOpenHelper.ValidationResult(false, "Purchase(dralalio.launcher.purchase.PurchaseEntity).\n"
                            + " Expected:\n" + _infoPurchase + "\n"
                            + " Found:\n" + _existingPurchase);
                }
                final HashMap<String, TableInfo.Column> _columnsPost = new HashMap<>(7);
                // Post's id has key position 1 with no autoincrement, matching PRIMARY KEY(id).
                final TableInfo.Column _columnIdPost = new TableInfo.Column("id", "INTEGER", true, 1, null, 1);
                _columnsPost.put("id", _columnIdPost);
                final TableInfo.Column _columnTitle = new TableInfo.Column("title", "TEXT", true, 0, null, 1);
                _columnsPost.put("title", _columnTitle);
                // Post.type is TEXT, unlike the INTEGER type columns in Feed and Shortcut.
                final TableInfo.Column _columnTypePost = new TableInfo.Column("type", "TEXT", true, 0, null, 1);
                _columnsPost.put("type", _columnTypePost);
                final TableInfo.Column _columnTimestamp = new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1);
                _columnsPost.put("timestamp", _columnTimestamp);
                final TableInfo.Column _columnImgUrl = new TableInfo.Column("img_url", "TEXT", false, 0, null, 1);
                _columnsPost.put("img_url", _columnImgUrl);
                final TableInfo.Column _columnContent = new TableInfo.Column("content", "TEXT", false, 0, null, 1);
                _columnsPost.put("content", _columnContent);
                final TableInfo.Column _columnFlagsPost = new TableInfo.Column("flags", "INTEGER", true, 0, null, 1);
                _columnsPost.put("flags", _columnFlagsPost);
                final HashSet<TableInfo.ForeignKey> _foreignKeysPost = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesPost = new HashSet<>(0);
                final TableInfo _infoPost = new TableInfo("Post", _columnsPost, _foreignKeysPost, _indicesPost);
                final TableInfo _existingPost = TableInfo.read(_db, "Post");
                if (! _infoPost.equals(_existingPost)) {
                    return new RoomOpenHelper.ValidationResult(false, "Post(dralalio.launcher.stream.PostEntity).\n"
                            + " Expected:\n" + _infoPost + "\n"
                            + " Found:\n" + _existingPost);
                }
                final HashMap<String, TableInfo.Column> _columnsVoteOption = new HashMap<>(3);
                final TableInfo.Column _columnIdVoteOption = new TableInfo.Column("id", "INTEGER", true, 1, null, 1);
                _columnsVoteOption.put("id", _columnIdVoteOption);
                // post is a plain column here (key position 0). Its link to Post is expressed by
                // the foreign key below.
                final TableInfo.Column _columnPost = new TableInfo.Column("post", "INTEGER", true, 0, null, 1);
                _columnsVoteOption.put("post", _columnPost);
                final TableInfo.Column _columnData = new TableInfo.Column("data", "TEXT", true, 0, null, 1);
                _columnsVoteOption.put("data", _columnData);
                final HashSet<TableInfo.ForeignKey> _foreignKeysVoteOption = new HashSet<>(1);
                // Expects a foreign key from post to Post.id with CASCADE for both delete and
                // update. A table created without those actions would fail this check.
                _foreignKeysVoteOption.add(new TableInfo.ForeignKey("Post", "CASCADE", "CASCADE", Arrays.asList("post"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesVoteOption = new HashSet<>(1);
                // The expected non-unique index on post matches index_VoteOption_post.
                _indicesVoteOption.add(new TableInfo.Index("index_VoteOption_post", false, Arrays.asList("post")));
                final TableInfo _infoVoteOption = new TableInfo("VoteOption", _columnsVoteOption, _foreignKeysVoteOption, _indicesVoteOption);
                final TableInfo _existingVoteOption = TableInfo.read(_db, "VoteOption");
                if (! _infoVoteOption.equals(_existingVoteOption)) {
                    return new RoomOpenHelper.ValidationResult(false, "VoteOption(dralalio.launcher.stream.VoteOptionEntity).\n"
                            + " Expected:\n" + _infoVoteOption + "\n"
                            + " Found:\n" + _existingVoteOption);
                }
                // Reached only when all ten tables matched their expected layout.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9b7cabc2deebb0a6b4e84ee4a5e860da", "0ee01c27b9105932cc28638058da908a");
        // The helper opens the file named in the Room configuration and routes every create,
        // upgrade and open event through the callback above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory from the configuration builds the actual helper. The database is opened
        // later, when a readable or writable database is first requested.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All deletes share one transaction, so either every table is emptied or, if a
            // statement throws, none are.
            super.beginTransaction();
            // Defers foreign-key checks to commit time, so the delete order of Post and VoteOption
            // cannot raise a constraint error. Deleting Post first cascades to its options, and
            // the later VoteOption delete then finds nothing left.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `App`");
            _db.execSQL("DELETE FROM `Feed`");
            _db.execSQL("DELETE FROM `ContextualProfile`");
            _db.execSQL("DELETE FROM `Oc`");
            _db.execSQL("DELETE FROM `Shortcut`");
            _db.execSQL("DELETE FROM `Widget`");
            _db.execSQL("DELETE FROM `CustomIcon`");
            _db.execSQL("DELETE FROM `Purchase`");
            _db.execSQL("DELETE FROM `Post`");
            _db.execSQL("DELETE FROM `VoteOption`");
            // Marks the transaction for commit. If any delete threw, this line is skipped and
            // endTransaction rolls back.
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even after an exception, so the transaction is never left open.
            super.endTransaction();
            // Forces a full write-ahead-log checkpoint so deleted data is moved into the main
            // file. The returned cursor is closed right away because only the side effect is
            // wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. If the caller still holds an outer
            // transaction, the file is not compacted in this call.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "App","Feed","ContextualProfile","Oc","Shortcut","Widget","CustomIcon","Purchase","Post","VoteOption");
    }

    @Override
    public ShortcutDao shortcutDao() {
        if (shortcutDao != null) {
            return shortcutDao;
        } else {
            synchronized(this) {
                if(shortcutDao == null) {
                    shortcutDao = new ShortcutDaoImpl(this);
                }
                return shortcutDao;
            }
        }
    }

    @Override
    public ShortcutStore saveDao() {
        if (saveDao != null) {
            return saveDao;
        } else {
            synchronized(this) {
                if(saveDao == null) {
                    saveDao = new ShortcutStoreImpl(this);
                }
                return saveDao;
            }
        }
    }

    @Override
    public UsageStatsSource sessionDao() {
        if (sessionDao != null) {
            return sessionDao;
        } else {
            synchronized(this) {
                if(sessionDao == null) {
                    sessionDao = new UsageStatsSourceImpl(this);
                }
                return sessionDao;
            }
        }
    }

    @Override
    public WidgetDao widgetDao() {
        if (widgetDao != null) {
            return widgetDao;
        } else {
            synchronized(this) {
                if(widgetDao == null) {
                    widgetDao = new WidgetDaoImpl(this);
                }
                return widgetDao;
            }
        }
    }

    @Override
    public PostDataSource streamDao() {
        if (streamDao != null) {
            return streamDao;
        } else {
            synchronized(this) {
                if(streamDao == null) {
                    streamDao = new PostVoteDaoImpl(this);
                }
                return streamDao;
            }
        }
    }

    @Override
    public PurchaseDao purchaseDao() {
        if (purchaseDao != null) {
            return purchaseDao;
        } else {
            synchronized(this) {
                if(purchaseDao == null) {
                    purchaseDao = new PurchaseDaoImpl(this);
                }
                return purchaseDao;
            }
        }
    }

    @Override
    public AbstractStorage contextualProfileDao() {
        if (contextualProfileDao != null) {
            return contextualProfileDao;
        } else {
            synchronized(this) {
                if(contextualProfileDao == null) {
                    contextualProfileDao = new AbstractStorageImpl(this);
                }
                return contextualProfileDao;
            }
        }
    }

    @Override
    public AbstractLogger iconDao() {
        if (iconDao != null) {
            return iconDao;
        } else {
            synchronized(this) {
                if(iconDao == null) {
                    iconDao = new CustomIconDaoImpl(this);
                }
                return iconDao;
            }
        }
    }
}
