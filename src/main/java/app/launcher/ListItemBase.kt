package app.launcher

import android.content.Context
import android.view.View
import app.launcher.AppListAdapter2.BaseViewHolder
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem

/** Rows of the sorted lists are the same rows as the home list's. */
typealias BlacklistEntry = ListItemBase

/**
 * A row of the home list (AppListAdapter2): its [viewType] picks the view holder, [itemId] is its stable id.
 * Binding runs bind -> bindHolder -> bindItem -> bindViewHolder -> onBindViewHolderInternal; a tap runs
 * handleTap -> onItemClick -> onClick. Subclasses override the step they need. A row wires the clicks of its
 * holder's views itself ([bindClickListener]).
 */
abstract class ListItemBase(
    val launcher: AppComponent,
    val viewType: Int,
    val itemId: Long = ItemDefaults.instance.nextId()
) : ItemInfo2, SortableItem {
    /**
     * Read from the launcher on each access.
     */
    val context: Context get() = launcher.context

    /** Flags of the row (a row with a notification under its app sets 1). */
    open var flags: Int = 0

    /** The rows of a popup's sorted list go by [kind] (notifications before shortcuts), then by [priority]. */
    override val kind: Int get() = viewType

    /**
     * 0 for every row unless a subclass sets it, so rows of one kind tie here.
     */
    override val priority: Int get() = 0

    open val isPinned: Boolean get() = false

    open val isSelectable: Boolean get() = false

    /** The swipes the row takes: 1 to the start, 2 or 4 to the end (4: the swipe opens the app's popup). */
    open var level: Int = 0

    /** The scrollbar section the row belongs to. */
    open val scrollbarState: ListItem get() = ListItem.sharedInstance

    /**
     * Overriding any step without calling super skips the steps after it.
     */
    open fun bind(holder: BaseViewHolder) {
        bindHolder(holder)
    }

    open fun bindHolder(holder: BaseViewHolder?) {
        // A null holder binds nothing.
        if (holder != null) bindItem(holder)
    }

    open fun bindItem(holder: ItemHolders.Holder) {
        // Holders that are not BaseViewHolder get nothing bound.
        if (holder is BaseViewHolder) bindViewHolder(holder)
    }

    open fun bindViewHolder(holder: BaseViewHolder) {
        // The holder's views are bound before onHolderAttached, so rows can rely on them there.
        onBindViewHolderInternal(holder)
        onHolderAttached(holder)
    }

    protected open fun onBindViewHolderInternal(holder: BaseViewHolder) = Unit

    /** Shows or hides the parts of the holder that depend on the row's state. */
    open fun updateVisibility(holder: ItemHolders.Holder) {
        // Runs the whole bind chain again.
        if (holder is BaseViewHolder) bind(holder) else bindItem(holder)
    }

    /** The holder shows this row now (after [onBindViewHolderInternal]): rows bind their own parts here. */
    open fun onHolderAttached(holder: BaseViewHolder) = Unit

    override fun bindClickListener(holder: BaseViewHolder, view: View) {
        // setOnClickListener replaces the earlier listener, so rebinding a recycled holder drops
        // the previous row's handler.
        view.setOnClickListener { handleTap(holder, it) }
    }

    override fun bindLongClickListener(holder: BaseViewHolder, view: View) {
        view.setOnLongClickListener { handleLongTap(holder, it) }
    }

    open fun handleTap(holder: BaseViewHolder, v: View?): Boolean {
        // The tap counts as handled even when there is no view to pass on.
        if (v != null) onItemClick(holder, v)
        return true
    }

    /** A tap from a list whose holders are only known as [ItemHolders.Holder]. */
    open fun handleTap(holder: ItemHolders.Holder, v: View?): Boolean =
        if (holder is BaseViewHolder) handleTap(holder, v) else false

    /**
     * By default the long press is not consumed.
     */
    open fun handleLongTap(holder: BaseViewHolder, view: View): Boolean = false

    open fun onItemClick(holder: BaseViewHolder, view: View) {
        // Goes through the Holder form, so a row that overrides either form gets the tap.
        onItemClick(holder as ItemHolders.Holder, view)
    }

    /** Rows that listen for clicks of their views (ItemClickListener) take them here. */
    open fun onItemClick(holder: ItemHolders.Holder, view: View) {
        // Holders of other kinds get no onClick.
        if (holder is BaseViewHolder) onClick(holder, view)
    }

    open fun onClick(holder: BaseViewHolder, view: View) = Unit

    @Suppress("FunctionParameterNaming")
    open fun onItemMoved(In: Int, To: Int) = Unit

    open fun onSwiped(position: Int, direction: Int) = Unit

    /**
     * Rows cannot be dismissed unless a subclass says so.
     */
    open fun isDismissable(): Boolean = false

    /** What kind of row this is for the lists that treat notifications apart. */
    open fun itemType(): ItemType = ItemType.DEFAULT

    /** The scrollbar shows [section] now; rows that mark the current section redraw. */
    open fun updateScrollbar(section: ListItem) = Unit

    /** Whether the row takes part in the run of rows the scrollbar reports after a scroll. */
    open fun tryEnable(): Boolean = false

    /**
     * Both the view type and the id must match. Rows that took the default counter id never share
     * an id with another such row.
     */
    open fun hasSameId(other: ListItemBase): Boolean =
        viewType == other.viewType && itemId == other.itemId

    /**
     * Beyond the id, only flags and the scrollbar section are compared.
     */
    open fun hasSameStateAndPosition(other: ListItemBase): Boolean =
        hasSameId(other) && flags == other.flags && scrollbarState == other.scrollbarState

    override fun toString(): String = "ListItemBase(viewType=$viewType, itemId=$itemId)"
}
