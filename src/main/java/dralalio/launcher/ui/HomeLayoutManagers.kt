package dralalio.launcher.ui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.AppListAdapter2

/** The home list as one column; reports overscroll to [overscroll]. */
class HomeListLayoutManager(context: Context, private val overscroll: OverscrollHelper) :
    LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // super returns the distance actually scrolled; the rest of dy is overscroll.
        val consumed = super.scrollVerticallyBy(dy, recycler, state)
        // Reported on every scroll, including ones with nothing left over, so the helper also sees
        // an overscroll end.
        overscroll.onScrolled(dy, consumed)
        return consumed
    }
}

/** The home list on tablets: two columns, pinned rows span both (see AppListAdapter2.spanSizeOf). */
class HomeTabletGridLayoutManager(
    context: Context,
    private val overscroll: OverscrollHelper,
    adapter: AppListAdapter2
) : GridLayoutManager(context, 2, RecyclerView.VERTICAL, false) {

    init {
        spanSizeLookup = object : SpanSizeLookup() {
            // The adapter's span size must be 1 or 2 for this two-column grid.
            override fun getSpanSize(position: Int): Int = adapter.spanSizeOf(position)
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val consumed = super.scrollVerticallyBy(dy, recycler, state)
        overscroll.onScrolled(dy, consumed)
        return consumed
    }
}

/**
 * The home list as a grid of icons (icon pack preview mode): as many columns as fit icons of 72dp into the width
 * of [recyclerView].
 */
class HomeIconPackGridLayoutManager(
    context: Context,
    private val overscroll: OverscrollHelper,
    recyclerView: RecyclerView
) : GridLayoutManager(context, columnsFor(context, recyclerView), RecyclerView.VERTICAL, false) {

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val consumed = super.scrollVerticallyBy(dy, recycler, state)
        // Same overscroll reporting as the other home layout managers.
        overscroll.onScrolled(dy, consumed)
        return consumed
    }

    private companion object {
        fun columnsFor(context: Context, recyclerView: RecyclerView): Int {
            // 72dp per cell, e.g. 216 px at density 3, giving 5 columns in 1080 px.
            val cell = 72 * context.resources.displayMetrics.density
            val width = recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight
            // The width is read once, at construction. A list not yet laid out has width 0 and
            // gets a single column.
            return maxOf(1, (width / cell).toInt())
        }
    }
}
