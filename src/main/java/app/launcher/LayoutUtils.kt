/*
 * Thin helpers over the View API: whether a view is laid out, and setting its elevation.
 */
package app.launcher

import android.view.View
import androidx.core.view.ViewCompat

/** View layout helpers. */
object LayoutUtils {

    fun isLaidOut(view: View): Boolean = ViewCompat.isLaidOut(view)

    fun applyElevation(view: View, elevation: Float) {
        view.elevation = elevation
    }
}
