package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import app.launcher.AppListAdapter2.BaseViewHolder
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem

/**
 * A row that shows one launcher item (app, shortcut, widget ...): its title and icon; a tap opens the item.
 * Its id is made from the item's key unless one is given.
 */
open class AppRow(
    launcher: AppComponent,
    position: Int,
    val item: ItemInfo,
    touchBounds: Long = ItemDefaults.touchBounds(item),
    val image: ListItem = item.section
) : ListItemBase(launcher, position, touchBounds) {

    val info: ItemInfo get() = item

    /** The home model that shows this row. */
    val host get() = launcher.modelManager

    val entry: ItemInfo get() = item

    val itemInfo: ItemInfo get() = item

    fun getInfo(): ItemInfo = item

    val title: String get() = item.title

    val icon: Drawable? get() = item.icon

    override val scrollbarState: ListItem get() = image

    override fun onBindViewHolderInternal(holder: BaseViewHolder) {
        if (holder is BaseIconPreference) holder.bindItem(item)
    }

    override fun onClick(holder: BaseViewHolder, view: View) {
        item.onOpen(launcher, view, this, null)
    }

    override fun handleLongTap(holder: BaseViewHolder, view: View): Boolean {
        DetailsDialog.showFromView(launcher, view, item)
        return true
    }

    override fun hasSameId(other: ListItemBase): Boolean =
        other is AppRow && viewType == other.viewType && item.key == other.item.key

    override fun hasSameStateAndPosition(other: ListItemBase): Boolean =
        super.hasSameStateAndPosition(other) && other is AppRow && title == other.title
}
