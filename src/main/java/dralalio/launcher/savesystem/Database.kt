package dralalio.launcher.savesystem

import androidx.room.RoomDatabase
import app.launcher.AbstractStorage
import app.launcher.ShortcutStore
import app.launcher.UsageStatsSource
import dralalio.launcher.icon.AbstractLogger
import dralalio.launcher.purchase.PurchaseDao
import dralalio.launcher.shortcut.ShortcutDao
import dralalio.launcher.stream.PostDataSource
import dralalio.launcher.widget.WidgetDao

/**
 * The launcher's Room database "DataBase" (schema version 47). No annotation processing runs in this
 * build: [Database_Impl] is the implementation Room's builder instantiates. The tables are App, Feed,
 * ContextualProfile, Oc, Shortcut, Widget, CustomIcon, Purchase, Post and VoteOption (the entity classes
 * of App and ContextualProfile are not written yet).
 */
@androidx.room.Database(
    entities = [
        app.launcher.SaveEntry::class,
        app.launcher.LaunchSession::class,
        dralalio.launcher.shortcut.ShortcutEntity::class,
        dralalio.launcher.widget.WidgetInfo::class,
        dralalio.launcher.icon.CustomIcon::class,
        dralalio.launcher.purchase.PurchaseEntitlement::class,
        dralalio.launcher.stream.PostEntity::class,
        dralalio.launcher.stream.VoteOptionEntity::class
    ],
    version = 47,
    exportSchema = false
)
abstract class Database : RoomDatabase() {

    abstract fun shortcutDao(): ShortcutDao

    abstract fun saveDao(): ShortcutStore

    abstract fun sessionDao(): UsageStatsSource

    abstract fun widgetDao(): WidgetDao

    abstract fun streamDao(): PostDataSource

    abstract fun purchaseDao(): PurchaseDao

    /**
     * Despite the name, every AbstractStorage getter below returns this DAO. The ContextualProfile
     * table is reached through profileDao().
     */
    abstract fun contextualProfileDao(): AbstractStorage

    abstract fun iconDao(): AbstractLogger

    // The names callers use for the same DAOs.

    // Shortcut table
    @get:JvmName("shortcutDaoProperty")
    val shortcutDao: ShortcutDao
        get() = shortcutDao()

    fun getShortcutDao(): ShortcutDao = shortcutDao()

    // Widget table
    @get:JvmName("widgetDaoProperty")
    val widgetDao: WidgetDao
        get() = widgetDao()

    // Oc table (one row per opening of an item)
    @get:JvmName("sessionDaoProperty")
    val sessionDao: UsageStatsSource
        get() = sessionDao()

    /**
     * sessionDataDao, usageStatsSource and preferenceStore are the same DAO as sessionDao.
     */
    val sessionDataDao: UsageStatsSource
        get() = sessionDao()

    val usageStatsSource: UsageStatsSource
        get() = sessionDao()

    val preferenceStore: UsageStatsSource
        get() = sessionDao()

    // Feed table
    @get:JvmName("saveDaoProperty")
    val saveDao: ShortcutStore
        get() = saveDao()

    /**
     * The same DAO as saveDao.
     */
    val saveDataDao: ShortcutStore
        get() = saveDao()

    /**
     * One FeedStore per database, made on first use of controller; Kotlin's lazy builds it once
     * even if several threads ask.
     */
    private val feedStore by lazy { FeedStore(this) }

    /** Writes the feeds' items. */
    val controller: FeedStore
        get() = feedStore

    // App table (Database_Impl serves it under contextualProfileDao())
    @get:JvmName("itemDaoProperty")
    val itemDao: AbstractStorage
        get() = contextualProfileDao()

    fun itemDao(): AbstractStorage = contextualProfileDao()

    fun getItemDao(): AbstractStorage = contextualProfileDao()

    val storage: AbstractStorage
        get() = contextualProfileDao()

    val itemStorage: AbstractStorage
        get() = contextualProfileDao()

    val hiddenItems: AbstractStorage
        get() = contextualProfileDao()

    @get:JvmName("appDaoProperty")
    val appDao: AbstractStorage
        get() = contextualProfileDao()

    /**
     * appDao() through usageDao() each return the same DAO as contextualProfileDao().
     */
    fun appDao(): AbstractStorage = contextualProfileDao()

    fun appInfoDao(): AbstractStorage = contextualProfileDao()

    fun appRecordDao(): AbstractStorage = contextualProfileDao()

    fun packageDao(): AbstractStorage = contextualProfileDao()

    fun favoriteDao(): AbstractStorage = contextualProfileDao()

    /** The apps' icon colors, the accents of Sesame shortcuts. */
    fun accents(): AbstractStorage = contextualProfileDao()

    fun usageDao(): AbstractStorage = contextualProfileDao()

    // CustomIcon table
    @get:JvmName("iconDaoProperty")
    val iconDao: AbstractLogger
        get() = iconDao()

    /**
     * The same DAO as iconDao.
     */
    val iconLogger: AbstractLogger
        get() = iconDao()

    // ContextualProfile table
    private val profiles by lazy { ContextualProfileDao(this) }

    /**
     * The hand-written ContextualProfileDao, made once on first call.
     */
    fun profileDao(): ContextualProfileDao = profiles
}
