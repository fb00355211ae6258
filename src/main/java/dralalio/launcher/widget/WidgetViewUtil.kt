package dralalio.launcher.widget

import android.view.View
import dralalio.launcher.util.ViewUtil

// Gives the view a fixed height (its layout params' height); used by the widget preview rows.
fun ViewUtil.setHeight(view: View, height: Int) {
    val params = view.layoutParams ?: return
    // Params are set again only on a change, which avoids a needless layout request.
    if (params.height != height) {
        params.height = height
        view.layoutParams = params
    }
}
