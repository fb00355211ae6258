/*
 * Snapshot of launcher state read from the database's DAOs when it is constructed. It holds the
 * app count (0 when the DAO gives null), the app labels, shortcuts, widgets, save entries of type
 * 0 and purchases.
 */
package dralalio.launcher.core

import app.launcher.AppInfo
import app.launcher.SaveEntry
import dralalio.launcher.purchase.PurchaseEntitlement
import dralalio.launcher.savesystem.Database
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.widget.WidgetInfo

class LauncherData(val database: Database) {
    val count: Int = database.appInfoDao().count ?: 0
    val entries: Array<AppInfo> = database.appInfoDao().labels()
    val shortcuts: List<ShortcutInfo2> = database.shortcutDao().getAll()
    val widgets: List<WidgetInfo> = database.widgetDao().getAll()
    val groups: Array<SaveEntry> = database.saveDao().findByType(0)
    val purchases: List<PurchaseEntitlement> = database.purchaseDao().getAll()
}
