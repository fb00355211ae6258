/*
 * Binds the home RecyclerView to the host's model adapter, an ItemTouchHelper for dragging rows, a
 * scrollbar controller and a swipe touch listener, and switches it between a grid layout manager
 * and a list or tablet one. The constructor wires all of this once and ends by entering list mode.
 * setGridMode and setVerticalPadding both finish in updatePadding, which reads the stored mode and
 * paddings, so padding reflects whichever of the two ran last. The one OverscrollHelper instance
 * is passed to every layout manager created here. release undoes the adapter and drag-helper
 * attachment.
 */
package app.launcher

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.HomeIconPackGridLayoutManager
import dralalio.launcher.ui.HomeListLayoutManager
import dralalio.launcher.ui.HomeSearchController
import dralalio.launcher.ui.HomeTabletGridLayoutManager
import dralalio.launcher.ui.OverscrollHelper
import dralalio.launcher.util.HomeSwipeTouchListener

class HomeGridController @SuppressLint("ClickableViewAccessibility") constructor(
    private val host: AppComponent,
    private val recyclerView: RecyclerView,
    private val scrollbarView: ScrollbarView,
    scrollbarHandle: ScrollbarHandle,
    private val homeSearchController: HomeSearchController
) {
    /**
     * Holds the last value given to setGridMode; updatePadding branches on it.
     */
    private var gridMode = false
    /**
     * Set only through setVerticalPadding; topPadding is applied in list mode only, while
     * bottomPadding is applied in both modes.
     */
    private var topPadding = 0
    private var bottomPadding = 0

    private val itemAnimator = HomeItemAnimator(host.context)

    private val gestureListener = HomeSwipeTouchListener(host.context, host.appConfig, scrollbarView, host.modelManager, host.preferences)

    private val layoutState = OverscrollHelper(scrollbarView)

    val scrollbar: ScrollbarController

    /**
     * Despite its name this is the ItemTouchHelper built from the model manager's layoutManager
     * callback; registerObserver starts drags through it and release detaches it.
     */
    private val adapter: ItemTouchHelper

    init {
        scrollbarHandle.setScrollManager(host.scrollBar)
        // The controller gets this instance and is created after the handle receives its scroll
        // manager and before scrollbarView.scrollbar is assigned.
        scrollbar = ScrollbarController(host, scrollbarView, scrollbarHandle, recyclerView, this)

        recyclerView.adapter = host.modelManager.adapter

        adapter = ItemTouchHelper(host.modelManager.layoutManager)
        adapter.attachToRecyclerView(recyclerView)

        // View types 0 and 10 may each keep up to 40 recycled holders; the other four types listed
        // keep at most one each.
        recyclerView.recycledViewPool.run {
            setMaxRecycledViews(0, 40)
            setMaxRecycledViews(10, 40)

            setMaxRecycledViews(2, 1)
            setMaxRecycledViews(18, 1)
            setMaxRecycledViews(6, 1)
            setMaxRecycledViews(14, 1)
        }

        recyclerView.apply {
            setHasFixedSize(true)

            setOnTouchListener(gestureListener)
        }

        // Attaches the shared itemAnimator; setAnimationEnabled(false) later swaps in null.
        setAnimationEnabled(true)

        recyclerView.edgeEffectFactory = scrollbarView.createEdgeEffectFactory()

        scrollbarView.scrollbar = scrollbar

        // Runs the list branch, which attaches a list or tablet layout manager and applies the
        // initial padding.
        setGridMode(false)

        layoutState.setOverscrollListener(gestureListener)
    }

    private fun updatePadding() {
        val res = host.context.resources
        // In grid mode the top padding ignores topPadding and is measured from the search
        // container's bottom edge, e.g. a bottom of 120 px plus a 16 px mediumMargin gives 136 px.
        if (gridMode) {
            val padding = res.getDimensionPixelOffset(R.dimen.toolbar_box_margin_horizontal)
            val top = homeSearchController.searchContainer.bottom + res.getDimensionPixelOffset(R.dimen.mediumMargin)
            recyclerView.setPadding(padding, top, padding, bottomPadding)
        } else {
            recyclerView.setPadding(
                res.getDimensionPixelOffset(R.dimen.tile_horizontalMargin),
                topPadding,
                res.getDimensionPixelOffset(R.dimen.tile_horizontalMargin_end_combined),
                bottomPadding
            )
        }
    }

    /**
     * A null holder throws at the !! and any exception from startDrag is caught too; both go to
     * logError and no drag starts.
     */
    fun registerObserver(holder: RecyclerView.ViewHolder?) {
        try {
            adapter.startDrag(holder!!)
        } catch (e: Exception) {
            // Log the failure instead of crashing
            logError(e, host.context)
        }
    }

    fun setVerticalPadding(topPadding: Int, bottomPadding: Int) {
        this.topPadding = topPadding
        this.bottomPadding = bottomPadding
        updatePadding()
    }

    fun setAnimationEnabled(enabled: Boolean) {
        recyclerView.itemAnimator = if (enabled) itemAnimator else null
    }

    fun findViewHolder(position: Int): AppListAdapter2.BaseViewHolder? {
        return recyclerView.findViewHolderForAdapterPosition(position) as? AppListAdapter2.BaseViewHolder
    }

    /**
     * Only rows between the first and last visible positions are checked, and only when the layout
     * manager is a LinearLayoutManager; with none visible the result is null.
     */
    fun findItemView(key: ComponentKey): View? {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return null

        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION) {
            return null
        }

        val lastVisible = layoutManager.findLastVisibleItemPosition()
        val items = host.modelManager.adapter.items
        for (i in firstVisible..lastVisible) {
            // Stops if the visible range runs past the adapter list, e.g. visible 3..7 with 5
            // items checks only 3 and 4.
            if (i >= items.size) {
                break
            }

            val item = items[i]
            if (item !is AppRow) {
                continue
            }

            val itemInfo = item.itemInfo
            // The first matching shortcut row ends the search: its icon view is returned if a
            // BaseIconPreference holder is bound, otherwise null without looking further.
            if (itemInfo is AppShortcut && (itemInfo.appInfo == key)) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i)
                return if (holder != null && holder is BaseIconPreference) {
                    holder.iconView
                } else {
                    null
                }
            }
        }

        return null
    }

    /** The icon view of the row of [item], when it is on screen. */
    fun findItemView(item: AppItem): View? {
        // Matches by identity, not equality, so an equal but distinct AppItem is not found.
        val position = host.modelManager.adapter.items.indexOfFirst { it === item }
        if (position < 0) return null
        val holder = recyclerView.findViewHolderForAdapterPosition(position)
        return (holder as? BaseIconPreference)?.iconView
    }

    fun setGridMode(gridMode: Boolean) {
        this.gridMode = gridMode

        val context = host.context
        if (gridMode) {
            with(recyclerView) {
                // Before the RecyclerView has been laid out, or while a layout is pending, the
                // grid layout manager is created on the next layout change by a listener that
                // removes itself after its first call.
                if (!isLaidOut || isLayoutRequested) {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            v!!.removeOnLayoutChangeListener(this)
                            layoutManager = HomeIconPackGridLayoutManager(context, layoutState, this@with)
                        }
                    })
                } else {
                    layoutManager = HomeIconPackGridLayoutManager(context, layoutState, this)
                }
            }
        } else {
            recyclerView.layoutManager = if (FeatureFlags.tabletLayout.isEnabled()) {
                HomeTabletGridLayoutManager(context, layoutState, host.modelManager.adapter)
            } else {
                HomeListLayoutManager(host.context, layoutState)
            }
        }

        // The scrollbar is enabled only in list mode.
        scrollbarView.scrollbarEnabled = !gridMode

        // Runs right away even when the grid layout manager is deferred, so grid top padding uses
        // the search container's bottom as it is at this moment.
        updatePadding()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun getLayoutState(): OverscrollHelper {
        return layoutState
    }

    fun setDisallowIntercept(disable: Boolean) {
        recyclerView.requestDisallowInterceptTouchEvent(disable)
    }

    fun endAnimations() {
        itemAnimator.endAnimations()
    }

    /**
     * Clears the adapter and detaches the drag helper from the RecyclerView.
     */
    fun release() {
        recyclerView.adapter = null
        adapter.attachToRecyclerView(null)
    }

    companion object
}
