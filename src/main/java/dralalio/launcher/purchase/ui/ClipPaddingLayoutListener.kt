package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Runs once after the first layout. It clips the list from half the toolbar's height
 * and pushes the list content below the toolbar.
 */
internal class ClipPaddingLayoutListener(private val recyclerView: RecyclerView, private val background: ProLockedBackground) : View.OnLayoutChangeListener {
    /**
     * Removed first so it runs only once: setPadding below triggers another layout, which would
     * otherwise add the toolbar height again.
     */
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        view.removeOnLayoutChangeListener(this)
        background.setBottomInset(recyclerView.paddingBottom)
        val toolbarHeight = background.contentView.findViewById<View>(dralalio.launcher.R.id.toolbar_background).height
        // A 112px toolbar clips from y=56; the Int.MAX_VALUE bottom leaves everything below that
        // uncut.
        recyclerView.clipBounds = Rect(0, (toolbarHeight / 2f).toInt(), recyclerView.width, Int.MAX_VALUE)
        recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop + toolbarHeight, recyclerView.paddingRight, recyclerView.paddingBottom)
        recyclerView.scrollToPosition(0)
    }
}
