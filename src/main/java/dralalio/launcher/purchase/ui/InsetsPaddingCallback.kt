package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import android.view.WindowInsets

/** Uses the top system window inset as the view's top padding. */
internal object InsetsPaddingCallback : (View, WindowInsets, Rect, Rect) -> Unit {
    override fun invoke(view: View, insets: WindowInsets, initialPadding: Rect, margins: Rect) {
        // Top padding becomes the inset itself, not initialPadding plus it; the other sides stay.
        view.setPadding(view.paddingLeft, insets.systemWindowInsetTop, view.paddingRight, view.paddingBottom)
    }
}
