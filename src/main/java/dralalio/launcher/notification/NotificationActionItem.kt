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
    private val entry: AppRow
    private val controller: NotificationItem
    private var count: Int

    constructor(component: AppComponent, row: AppRow, controller: NotificationItem) : this(component, row, controller, HomeSectionType.NONE, 0)

    constructor(component: AppComponent, row: AppRow, controller: NotificationItem, sectionType: HomeSectionType, index: Int) : super(component, 4, sectionType, index, row.item) {
        entry = row
        this.controller = controller
        this.count = row.count
        if (row is NotificationActionItem) {
            throw RuntimeException()
        }
        setFlags(getFlags() or 1)
    }

    constructor(component: AppComponent, item: AppHsi, controller: NotificationItem) : this(component, item, controller, item.sectionType, item.index)

    override fun getCount(): Int {
        return this.count
    }

    fun getController(): NotificationItem {
        return this.controller
    }

    override fun handleKeyEvent(position: Int, keyCode: Int) {
        if (keyCode != 16) {
            getHost().onKeyEvent(position)
        } else if (!this.getController().requestDismiss(getLauncher(), false)) {
            getHost().onKeyEvent(position)
        }
    }

    override fun bindClickListener(holder: AppListAdapter2.BaseViewHolder, preference: View) {
        when (preference.id) {
            R.id.expand_button -> {
                val baseIconPreference = holder as BaseIconPreference
                getLauncher().getToolbarController().onExpandClicked(getTitle(), baseIconPreference.isChecked)
            }
            else -> super.bindClickListener(holder, preference)
        }
    }

    override fun setCount(count: Int) {
        entry.count = count
        this.count = count
    }

    fun updateActions(holder: AppListAdapter2.BaseViewHolder) {
        val detailHolder = holder as AppListAdapter2.DetailViewHolder
        this.getController().bindSubtitle(detailHolder)
    }

    override fun onHolderAttached(holder: AppListAdapter2.BaseViewHolder) {
        require(holder is AppListAdapter2.DetailViewHolder)
        super.onHolderAttached(holder)
        getController().bindContent(getTitle(), holder)
    }

    fun getEntry(): AppRow {
        return entry
    }

}
