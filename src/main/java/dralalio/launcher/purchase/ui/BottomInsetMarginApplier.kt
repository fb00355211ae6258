/*
 * Moves a view clear of the system bottom inset by setting its bottom margin to that inset; invoke
 * only forwards to applyBottomInset.
 */
package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

internal object BottomInsetMarginApplier : (View, WindowInsets, Rect, Rect) -> Unit {

    override fun invoke(rootView: View, insets: WindowInsets, paddingBeforeInsets: Rect, marginBeforeInsets: Rect) {
        applyBottomInset(rootView, insets, paddingBeforeInsets, marginBeforeInsets)
    }

    fun applyBottomInset(rootView: View, insets: WindowInsets, paddingBeforeInsets: Rect, marginBeforeInsets: Rect) {
        var lp = rootView.layoutParams
        // The view must already have margin layout params, or this cast throws ClassCastException.
        lp as ViewGroup.MarginLayoutParams
        lp.bottomMargin = insets.systemWindowInsetBottom
        // Setting the params again makes the view request a new layout, so the new margin takes
        // effect.
        rootView.layoutParams = lp
    }
}
