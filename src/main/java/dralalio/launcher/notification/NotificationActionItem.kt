/*
 * Wraps an app row as a list item that carries a notification, and hands dismissal, subtitle and
 * content binding to its NotificationItem controller. The item keeps its own count, seeded from
 * the wrapped row when that row is an AppHsi and written back to it by setCount. Holders must be
 * detail view holders: updateActions casts to one, and onHolderAttached requires one.
 */
package dralalio.launcher.notification

import android.view.View

import app.launcher.AppHsi
import app.launcher.AppListAdapter2
import app.launcher.AppRow
import app.launcher.BaseIconPreference
import app.launcher.HomeSectionType

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class NotificationActionItem : AppHsi {
    private val row: AppRow
    @get:JvmName("controllerItem") val controller: NotificationItem
    private var count: Int

    constructor(component: AppComponent, row: AppRow, controller: NotificationItem) : this(component, row, controller, HomeSectionType.NONE, 0)

    /**
     * Passes 4 and the row's item to the base, and sets flag bit 1 on every instance. A row that
     * is already a NotificationActionItem is rejected with a RuntimeException, so these wrappers
     * never nest.
     */
    constructor(component: AppComponent, row: AppRow, controller: NotificationItem, sectionType: HomeSectionType, index: Int) : super(component, 4, sectionType, index, row.item) {
        this.row = row
        this.controller = controller
        this.count = (row as? AppHsi)?.getCount() ?: 0
        if (row is NotificationActionItem) {
            throw RuntimeException()
        }
        flags = flags or 1
    }

    constructor(component: AppComponent, item: AppHsi, controller: NotificationItem) : this(component, item, controller, item.sectionType, item.index)

    override fun getCount(): Int {
        return this.count
    }

    fun getController(): NotificationItem {
        return this.controller
    }

    override fun handleKeyEvent(position: Int, keyCode: Int) {
        // Key code 16 first asks the controller to dismiss the notification; the host gets the
        // event only if it declines, and always for any other key.
        if (keyCode != 16) {
            host.onKeyEvent(position)
        } else if (!this.getController().requestDismiss(launcher, false)) {
            host.onKeyEvent(position)
        }
    }

    override fun onClick(holder: AppListAdapter2.BaseViewHolder, preference: View) {
        when (preference.id) {
            R.id.expand_button -> {
                val baseIconPreference = holder as AppListAdapter2.ActionViewHolder
                launcher.toolbarController.openFromView(item, preference)
            }
            else -> super.onClick(holder, preference)
        }
    }

    /**
     * Updates the wrapped row first, when it is an AppHsi, then the local copy that getCount
     * returns.
     */
    override fun setCount(count: Int) {
        (row as? AppHsi)?.setCount(count)
        this.count = count
    }

    fun updateActions(holder: AppListAdapter2.BaseViewHolder) {
        val detailHolder = holder as AppListAdapter2.DetailViewHolder
        this.getController().bindSubtitle(detailHolder)
    }

    override fun onHolderAttached(holder: AppListAdapter2.BaseViewHolder) {
        require(holder is AppListAdapter2.DetailViewHolder)
        super.onHolderAttached(holder)
        getController().bindContent(title, holder)
    }

    fun getRow(): AppRow {
        return row
    }

}
