/*
 * Shows a details dialog for a list item, anchored at a screen point. The companion's entry points
 * work out that point, skip some items, optionally log, and hand a new DetailsDialog to the dialog
 * manager. createModel passes the dialog itself to DetailsDialog2, which can read the item, anchor
 * and callback through the getters.
 */
package app.launcher

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.BaseModule

class DetailsDialog(launcher: AppComponent, private val item: ListItem, private val anchor: Point, private val callback: ((DetailsDialog2, Boolean) -> Unit)?) : BaseModule() {

    /**
     * Captured once when the dialog is built, so it does not follow later controller changes.
     */
    val controller : PageType = launcher.modelManager.getTopController()

    init {
        launcher.scrollBar.refresh()
    }

    override fun createModel(host: DialogHost): DetailsDialog2 {
        return DetailsDialog2(host, this)
    }

    fun getAnchor(): Point {
        return anchor
    }

    fun getCallback(): ((DetailsDialog2, Boolean) -> Unit)? {
        return callback
    }

    fun getItem(): ListItem {
        return item
    }

    companion object {
        fun showFromView(launcher: AppComponent, view: View, item: ListItem, showLog: Boolean = true, callback: ((DetailsDialog2, Boolean) -> Unit)? = null) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // The anchor is the view's on-screen center, truncated. A view at (100, 200) sized
            // 50×31 gives (125, 215).
            showAtPoint(launcher, Point(location[0] + (view.width / 2.0f).toInt(), location[1] + (view.height / 2.0f).toInt()), item, showLog, callback)
        }

        fun showAtPoint(launcher: AppComponent, point: Point, item: ListItem, showLog: Boolean = true, callback: ((DetailsDialog2, Boolean) -> Unit)? = null) {
            // Only ItemInfo items of itemType 5 are dropped, with no log event. Every other
            // ListItem goes on.
            if (item is ItemInfo && (item as ItemInfo).itemType == 5) return
            if (showLog) launcher.backupManager2.logEvent("details_dialog")
            launcher.dialogManager.show(DetailsDialog(launcher, item, point, callback))
        }
    }
}
