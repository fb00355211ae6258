package app.launcher

import android.os.Bundle
import android.view.View
import app.launcher.AppListAdapter2.BaseViewHolder
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem

/** A row that is not backed by a stored item (an action); a tap runs [onOpen]. */
abstract class PlaceholderItem(launcher: AppComponent, viewType: Int) : ListItemBase(launcher, viewType) {

    open var scrollbar: ListItem = ListItem.sharedInstance

    open var scrollBar: ListItem
        get() = scrollbar
        set(value) {
            scrollbar = value
        }

    override val scrollbarState: ListItem get() = scrollBar

    open fun onOpen(component: AppComponent, view: View, item: ListItemBase, bundle: Bundle?) = Unit

    open fun onItemClick(launcher: AppComponent, view: View, item: ListItemBase, extra: Bundle) =
        onOpen(launcher, view, item, extra)

    override fun onClick(holder: BaseViewHolder, view: View) {
        onItemClick(launcher, view, this, Bundle())
    }
}
