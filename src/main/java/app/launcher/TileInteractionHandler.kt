package app.launcher

import android.view.View

// Handles the clicks of a tile's views: the tile's holder sets the listeners on them through it.
interface TileInteractionHandler : ItemActionListener {
    /**
     * The holder tells which tile the view belongs to when a click arrives.
     */
    fun attachClickListener(holder: ItemAdapter.Holder, view: View)

    fun attachLongClickListener(holder: ItemAdapter.Holder, view: View)
}
