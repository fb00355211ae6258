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

    fun bindClickListener(holder: BaseViewHolder, view: View)

    fun bindLongClickListener(holder: BaseViewHolder, view: View)

    fun isItemSelectable(item: ListItemBase): Boolean = true

    fun onViewAttached(holder: BaseViewHolder) = Unit

    fun onViewDetached(holder: BaseViewHolder) = Unit

    fun onViewCleared(holder: RecyclerView.ViewHolder) = Unit

    fun onItemMoved(holder: BaseViewHolder, position: Int) = Unit

    companion object {
        /** For holders that take no clicks. */
        val NONE: ItemInfo2 = object : ItemInfo2 {
            override fun bindClickListener(holder: BaseViewHolder, view: View) = Unit
            override fun bindLongClickListener(holder: BaseViewHolder, view: View) = Unit
        }
    }
}
