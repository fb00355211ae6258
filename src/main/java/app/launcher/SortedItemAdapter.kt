/*
 * RecyclerView adapter that shows pinned and base entries in a SortedList ordered by kind, then
 * priority. Every change to either list goes through rebuildItems, which hands the whole combined
 * list to the SortedList. The SortedList callback turns the differences it computes into notify
 * calls for the RecyclerView. When both lists are empty, a single EmptyItem placeholder is shown.
 * Binding, clicks, long clicks and drag moves go to the entry at the holder's current adapter
 * position, while selection and swapping are switched off.
 */
package app.launcher

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedList.Callback
import app.launcher.AppListAdapter2.Companion.create
import app.launcher.ItemHolders.Holder
import dralalio.launcher.core.AppComponent

class SortedItemAdapter(
    private val launcher: AppComponent,

    private var baseItems: List<BlacklistEntry>

): Adapter<Holder>(),

    ItemMoveListener,
    ItemActionListener {

    /**
     * Combined with baseItems on each rebuild; setPinnedItems replaces it wholesale.
     */
    private var pinnedItems = emptyList<BlacklistEntry>()

    private val differ = SortedList(
        BlacklistEntry::class.java,
        object: Callback<BlacklistEntry>() {

            // Sorts by kind, then by priority: kind 1 priority 5 against kind 1 priority 2 gives
            // 3, so the second entry sorts first. Both entries must be SortableItem, or require
            // throws IllegalArgumentException.
            override fun compare(left: BlacklistEntry, right: BlacklistEntry): Int {
                require(left is SortableItem && right is SortableItem)
                val kindDiff = left.kind - right.kind
                return if (kindDiff == 0) left.priority - right.priority
                else kindDiff
            }

            // Each SortedList change is forwarded to the matching RecyclerView notify call, so
            // only the affected rows update.
            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition, toPosition)
            }

            override fun onChanged(position: Int, count: Int) {
                notifyItemRangeChanged(position, count)
            }

            override fun areItemsTheSame(left: BlacklistEntry, right: BlacklistEntry): Boolean =
                left.hasSameId(right)

            override fun areContentsTheSame(left: BlacklistEntry, right: BlacklistEntry): Boolean =
                left.hasSameStateAndPosition(right)

        }
    )

    /**
     * Must stay below the differ property, because initialisers run in declaration order and
     * rebuildItems needs differ to exist.
     */
    init {
        rebuildItems()
    }

    override fun getItemCount(): Int =
        differ.size()

    override fun getItemViewType(position: Int): Int =
        differ[position].viewType

    //
    // Items
    //

    fun hasPinnedItems() = pinnedItems.isNotEmpty()

    override fun isItemSelectable(item: BlacklistEntry) = false

    fun setPinnedItems(items: List<BlacklistEntry>) {
        pinnedItems = items
        rebuildItems()
    }

    /**
     * Returns null for a holder that has no position yet, or whose position lies past the current
     * list, for example after a removal.
     */
    override fun getItemAt(viewHolder: ViewHolder): BlacklistEntry? {
        val position = viewHolder.adapterPosition
        return if (position != RecyclerView.NO_POSITION && position < differ.size())
            differ[position]
        else null
    }

    /**
     * replaceAll sorts with compare, so the final order comes from kind and priority, not from the
     * pinned-then-base order built here.
     */
    private fun rebuildItems() {
        val totalItems = pinnedItems.size + baseItems.size
        val finalList = if (totalItems == 0) {
            listOf(EmptyItem(launcher))
        } else {
            ArrayList<BlacklistEntry>(totalItems).apply {
                this += pinnedItems
                this += baseItems
            }
        }
        differ.replaceAll(finalList)
    }

    //
    // RecyclerView
    //

    override fun onViewAttached(holder: Holder) {

    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        differ[position].updateVisibility(holder)
    }

    override fun onItemMoved(holder: Holder, position: Int) {
        val itemPosition = holder.adapterPosition
        val item = itemPosition
            .takeUnless {
                // Position is not available
                it == RecyclerView.NO_POSITION
            }
            ?.let(differ::get)
        item?.onItemMoved(In = itemPosition, To = position)
    }

    override fun onViewDetached(holder: Holder) {

    }

    override fun onViewCleared(holder: ViewHolder) {

    }

    fun onDataChanged() {

    }

    override fun bindClickListener(holder: Holder, view: View) {
        view.setOnClickListener { clicked ->
            val item = getItemAt(holder)
            if (item != null) item.onItemClick(holder, clicked)
        }
    }

    /**
     * Returns false when the holder has no position, which leaves the long click unconsumed.
     */
    override fun bindLongClickListener(holder: Holder, view: View) {
        view.setOnLongClickListener { clicked ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION)
                differ[position].handleTap(holder, clicked)
            else
                false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        create(launcher, this, parent, viewType)

    //
    // Touch
    //

    override fun canSwapItems(From: Int, To: Int): Boolean =
        false

    override fun setSelectedState(holder: Holder, selected: Boolean) {

    }

    fun addItem(newItem: BlacklistEntry) {
        baseItems = baseItems + newItem
        rebuildItems()
    }
}
