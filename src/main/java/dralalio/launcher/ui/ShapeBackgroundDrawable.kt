package dralalio.launcher.ui

import android.content.Context
import com.google.android.material.shape.MaterialShapeDrawable

/** A shaped background that darkens or lightens with its elevation, as the theme's elevation overlay asks. */
class ShapeBackgroundDrawable : MaterialShapeDrawable() {
    companion object {
        /**
         * Use this rather than the constructor: only here is the elevation overlay set up from the
         * context's theme.
         */
        fun create(context: Context): ShapeBackgroundDrawable =
            ShapeBackgroundDrawable().apply { initializeElevationOverlay(context) }
    }
}
