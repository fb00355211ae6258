package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import app.launcher.AppListAdapter2.BaseViewHolder
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.AlphabetSection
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

    /** A row of an app's actions dialog (a shortcut of the app) at [index] of the list. */
    constructor(launcher: AppComponent, item: ItemInfo, index: Int) : this(launcher, 9, item)

    /** A row that shows only a title and an icon (no stored item behind it). */
    constructor(launcher: AppComponent, viewType: Int, title: CharSequence?, icon: Drawable?) :
        this(launcher, viewType, LabelItem(launcher, title, icon), ItemDefaults.instance.nextId())

    /**
     * An item with no stored row behind it: the launcher's own package, no user, and entry key 0
     * of the placeholder type.
     */
    private class LabelItem(launcher: AppComponent, title: CharSequence?, icon: Drawable?) :
        ItemInfo(launcher, PackageUser(launcher.context.packageName, null), EntryKey(0, PlaceholderItem.TYPE_PLACEHOLDER)) {
        init {
            // A null title becomes "", which is also used as the normalized text and the section.
            val text = title?.toString().orEmpty()
            bind(0, text, text, icon, 0, AlphabetSection(text), 0, 0)
        }
    }

    val info: ItemInfo get() = item

    /** The home model that shows this row. */
    val host get() = launcher.modelManager

    val entry: ItemInfo get() = item

    val itemInfo: ItemInfo get() = item

    @JvmName("infoItem")
    fun getInfo(): ItemInfo = item

    val title: String get() = item.title

    val icon: Drawable? get() = item.icon

    override val scrollbarState: ListItem get() = image

    /** Whether the row is one of home's favorites, whose label "Hide favorite labels" hides. */
    var isFavorite: Boolean = false

    /** An app's row swipes to the end: the swipe opens the app's popup. */
    override var level: Int = 0; get() = if (item is AppShortcut) 4 else 0

    override fun onBindViewHolderInternal(holder: BaseViewHolder) {
        if (holder is BaseIconPreference) {
            holder.bindItem(item)
            // The label is hidden only for favorites with the setting on. INVISIBLE keeps the
            // label's space, so tiles stay aligned.
            val hidden = isFavorite && launcher.preferences.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
            holder.textView.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
        }
        // A holder can be both an icon tile and checkable; then both bindings run.
        if (holder is AppListAdapter2.CheckableViewHolder) bindCheckbox(holder)
    }

    /** Sets the check box of a checkable row (view types 10 and 11). */
    open fun bindCheckbox(holder: AppListAdapter2.CheckableViewHolder) = Unit

    override fun onClick(holder: BaseViewHolder, view: View) {
        item.onOpen(launcher, view, this, null)
    }

    override fun handleLongTap(holder: BaseViewHolder, view: View): Boolean {
        DetailsDialog.showFromView(launcher, view, item)
        // A long tap is always consumed.
        return true
    }

    /**
     * The same item shown in two view types counts as two different rows.
     */
    override fun hasSameId(other: ListItemBase): Boolean =
        other is AppRow && viewType == other.viewType && item.key == other.item.key

    /**
     * A changed title makes the row count as changed, so it is bound again.
     */
    override fun hasSameStateAndPosition(other: ListItemBase): Boolean =
        super.hasSameStateAndPosition(other) && other is AppRow && title == other.title
}
