package app.launcher

import android.view.View

// A home screen tile that reacts to clicks on its views.
interface ClickableItem {
    fun onClick(holder: ItemAdapter.Holder, view: View) {}

    // True when the tap was handled (the tile's own action ran).
    fun handleTap(holder: ItemAdapter.Holder, view: View): Boolean = false
}
