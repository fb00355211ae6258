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

    abstract fun contextualProfileDao(): AbstractStorage

    abstract fun iconDao(): AbstractLogger
}
