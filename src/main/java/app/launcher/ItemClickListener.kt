package app.launcher

import android.view.View

/** Told when a view of a list row (or the row itself) is clicked. */
interface ItemClickListener {
    /**
     * [view] tells which part of the row was hit.
     */
    fun onItemClick(holder: ItemHolders.Holder, view: View)
}
