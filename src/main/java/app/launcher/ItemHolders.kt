package app.launcher

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The view holders of the home lists. */
abstract class ItemHolders {

    /** The base of every holder of the home lists (AppListAdapter2.BaseViewHolder and its kinds). */
    abstract class Holder(view: View) : RecyclerView.ViewHolder(view)
}
