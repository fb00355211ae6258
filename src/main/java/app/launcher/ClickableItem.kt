package app.launcher

import android.view.View

// A home screen tile with an action of its own for a tap (besides opening its item).
interface ClickableItem {
    // True when the tap was handled (the tile's own action ran).
    fun handleTap(holder: ItemAdapter.Holder, view: View): Boolean = false
}
