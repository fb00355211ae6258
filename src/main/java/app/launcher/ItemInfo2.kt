package app.launcher

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.AppListAdapter2.BaseViewHolder

/** The home list's view holders report clicks to their adapter under this name too. */
typealias ItemActionListener = ItemInfo2

/**
 * What a view holder asks of the adapter that made it: to wire its clicks to the item at its position.
 */
interface ItemInfo2 {

    /** Adapters of any home list wire clicks here; the home list's adapter takes the forms below. */
    fun bindClickListener(holder: ItemHolders.Holder, view: View) = Unit

    fun bindLongClickListener(holder: ItemHolders.Holder, view: View) = Unit

    /**
     * Forwards to the Holder form, so an adapter that overrides only that form still gets these
     * calls.
     */
    fun bindClickListener(holder: BaseViewHolder, view: View) =
        bindClickListener(holder as ItemHolders.Holder, view)

    fun bindLongClickListener(holder: BaseViewHolder, view: View) =
        bindLongClickListener(holder as ItemHolders.Holder, view)

    /**
     * By default every item can be selected.
     */
    fun isItemSelectable(item: ListItemBase): Boolean = true

    fun onViewAttached(holder: ItemHolders.Holder) = Unit

    fun onViewDetached(holder: ItemHolders.Holder) = Unit

    fun onViewCleared(holder: RecyclerView.ViewHolder) = Unit

    fun onItemMoved(holder: ItemHolders.Holder, position: Int) = Unit

    companion object {
        /** For holders that take no clicks. */
        val NONE: ItemInfo2 = object : ItemInfo2 {}
    }
}
