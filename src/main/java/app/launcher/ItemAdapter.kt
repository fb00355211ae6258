/*
 * Provides a generic RecyclerView adapter whose items live in a SortedList ordered by each item's
 * compareTo. Each insert, remove, move or change in that list reaches RecyclerView through
 * ItemCallback, so callers edit items without calling the notify methods. An item's type serves
 * both as its view type and as the layout resource inflated for it. Click helpers find the item
 * from the holder's position when the event fires.
 */
package app.launcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

/*
 * Base adapter for items.
 */
abstract class ItemAdapter<Item : ItemAdapter.Diffable<Item>, ViewHolder : ItemAdapter.BaseViewHolder<Item>>(
    itemClass: Class<Item>,
    list: List<Item> = emptyList()
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Null by default, in which case onCreateViewHolder inflates with the parent's context.
     */
    open val context: Context? = null

    /*
     * Items kept sorted by [Diffable.compareTo]; changes are forwarded to the adapter
     * through [ItemCallback].
    */
    val items = SortedItemList(itemClass, ItemCallback())

    /**
     * Adding to the list fires ItemCallback, so the initial items also produce insert
     * notifications; an empty list skips the call.
     */
    init {
        if (list.isNotEmpty()) {
            items.addAll(list)
        }
    }

    /**
     * Receives the view already inflated from the layout whose id is viewType.
     */
    protected abstract fun createViewHolder(inflater: View, viewType: Int): ViewHolder

    /**
     * The same value is passed to inflate as a layout resource id in onCreateViewHolder, so it
     * must be one.
     */
    final override fun getItemViewType(position: Int): Int = items[position].type

    final override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    final override fun getItemCount(): Int = items.size()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context ?: parent.context)
        // attachToRoot is false because RecyclerView adds the holder's view itself.
        val view = inflater.inflate(viewType, parent, false)
        return createViewHolder(view, viewType)
    }

    /*
     * Listener helpers for ViewHolders.
     *
     * The item is looked up at the holder's current position when the click
     * or long click happens (see [ItemAdapter.items]).
     */

    fun <Item> ViewHolder.bindClickListener(view: View, listener: (View, Item) -> Unit) {
        // Reading the position at click time rather than bind time keeps the item correct after
        // sorted inserts or removals have shifted rows; the cast to the helper's own Item type is
        // unchecked.
        view.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(clicked: View) {
                    val position = this@bindClickListener.getAdapterPosition()
                    // -1: the holder has no position
                    if (position != -1) {
                        @Suppress("UNCHECKED_CAST")
                        listener(clicked, items[position] as Item)
                    }
                }
            }
        )
    }

    fun <Item> ViewHolder.bindLongClickListener(view: View, listener: (View, Item) -> Boolean) {
        view.setOnLongClickListener(
            object : View.OnLongClickListener {
                // With no position, the long click returns false and is not consumed.
                override fun onLongClick(clicked: View): Boolean {
                    val position = this@bindLongClickListener.getAdapterPosition()
                    @Suppress("UNCHECKED_CAST")
                    return if (position != -1) listener(clicked, items[position] as Item) else false
                }
            }
        )
    }

    /**
     * SortedList is not Iterable, so this subclass adds an iterator that lets items be walked with
     * for.
     */
    class SortedItemList<T>(itemClass: Class<T>, callback: SortedList.Callback<T>) : SortedList<T>(
        itemClass,
        callback
    ), Iterable<T> {

        override fun iterator(): Iterator<T> {
            return SortedItemIterator(this)
        }
    }

    /**
     * This is an inner class so that its callbacks can reach the enclosing adapter's notify
     * methods.
     */
    inner class ItemCallback : SortedList.Callback<Item>() {

        override fun compare(lhs: Item, rhs: Item): Int {
            return lhs.compareTo(rhs)
        }

        override fun areItemsTheSame(each: Item, other: Item): Boolean {
            return each.isSameItem(other)
        }

        /**
         * The list uses this to decide whether an update to an existing item raises onChanged.
         */
        override fun areContentsTheSame(display: Item, rhs: Item): Boolean {
            return display.areContentsSame(rhs)
        }

        override fun onInserted(position: Int, count: Int) {
            this@ItemAdapter.notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            this@ItemAdapter.notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            this@ItemAdapter.notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int) {
            this@ItemAdapter.notifyItemRangeChanged(position, count)
        }
    }

    /* Item that can be kept in a [SortedItemList].
     */
    interface Diffable<Item> : Comparable<Item> {
        /**
         * Serves as both the view type and the layout resource id; see getItemViewType.
         */
        val type: Int

        fun isSameItem(other: Item): Boolean
        fun areContentsSame(other: Item): Boolean

        override fun compareTo(other: Item): Int
    }

    /** The home list's tile holders (widgets, tiles) that callers name under this adapter. */
    open class Holder(
        launcher: dralalio.launcher.core.AppComponent,
        clickListener: ItemInfo2,
        view: View,
        bindClickListener: Boolean = true
    ) : AppListAdapter2.BaseViewHolder(launcher, clickListener, view, bindClickListener) {
        fun launcherComponent(): dralalio.launcher.core.AppComponent = launcher
    }

    abstract class BaseViewHolder<Item>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: Item)
    }

    private class SortedItemIterator<T>(private val mList: SortedItemList<T>) : Iterator<T> {

        /**
         * Index of the next item; next reads the list by position, so changes made during
         * iteration shift what is returned.
         */
        private var mCursor = 0

        override fun hasNext(): Boolean {
            return mCursor < mList.size()
        }

        override fun next(): T {
            return mList[mCursor++]
        }
    }
}
