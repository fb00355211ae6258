package app.launcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter over a list of [DiffCallback.Diffable] items: the list is sorted and diffed against the
 * previous one when a new one is submitted through [differ]; each item names its layout, which is
 * also the view type.
 */
abstract class DiffAdapter<T : DiffCallback.Diffable<T>>(
    @Suppress("unused") private val itemClass: Class<T>
) : RecyclerView.Adapter<ViewHolder<out T>>() {

    /**
     * Bound to this adapter, which it notifies of changes. Lists must go through submitList so
     * that they are sorted.
     */
    val differ = SortingDiffer(AsyncListDiffer(this, DiffCallback<T>()))

    val items: List<T>
        get() = differ.currentList

    abstract fun createViewHolder(view: View, type: Int): ViewHolder<out T>

    abstract fun getContext(): Context

    /**
     * The layout resource doubles as the view type, so onCreateViewHolder inflates it directly.
     */
    override fun getItemViewType(position: Int): Int = items[position].layoutRes

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<out T> {
        val view = LayoutInflater.from(getContext()).inflate(viewType, parent, false)
        return createViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder<out T>, position: Int) {
        // Unchecked: the holder was made for this position's layout and is assumed to bind this
        // item's type.
        @Suppress("UNCHECKED_CAST")
        (holder as ViewHolder<T>).onBindViewHolder(items[position])
    }

    /** Calls [listener] with the item at the holder's position when [view] is clicked. */
    fun <I : T> bindClick(holder: ViewHolder<I>, view: View, listener: (View, I) -> Unit) {
        view.setOnClickListener { clicked ->
            val position = holder.bindingAdapterPosition
            // The position is read at click time. It is NO_POSITION while the item is being
            // removed or the list relaid, and then the click is dropped.
            if (position != RecyclerView.NO_POSITION) {
                @Suppress("UNCHECKED_CAST")
                listener(clicked, items[position] as I)
            }
        }
    }

    /** Sorts each submitted list by [DiffCallback.Diffable.compareTo] before diffing it. */
    class SortingDiffer<T : DiffCallback.Diffable<T>>(private val differ: AsyncListDiffer<T>) {
        val currentList: List<T>
            get() = differ.currentList

        fun submitList(list: List<T>) {
            // A sorted copy is diffed; the caller's list is left unchanged. compareTo must give a
            // stable order, or rows reorder on every submit.
            differ.submitList(list.sorted())
        }
    }
}

/** Compares [DiffCallback.Diffable] items for a [DiffAdapter]. */
class DiffCallback<T : DiffCallback.Diffable<T>> : DiffUtil.ItemCallback<T>() {

    /**
     * A changed layout counts as a different item, so its holder is recreated rather than rebound.
     */
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean =
        oldItem.layoutRes == newItem.layoutRes && oldItem.representsSameItem(newItem)

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean =
        oldItem.isCompatibleWith(newItem)

    /** An item of a [DiffAdapter]: its layout, its order, and how it compares to its next version. */
    interface Diffable<T> : Comparable<T> {
        val layoutRes: Int

        fun representsSameItem(other: T): Boolean

        fun isCompatibleWith(other: T): Boolean
    }
}

/** A view holder that binds one item of type [T]. */
abstract class ViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun onBindViewHolder(item: T)
}
