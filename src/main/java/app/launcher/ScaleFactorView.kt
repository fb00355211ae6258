package app.launcher

import android.content.Context
import android.graphics.drawable.InsetDrawable
import dralalio.launcher.R

/** The icon of a Sesame suggestion: the search glyph, inset to sit inside an icon's bounds. */
class ScaleFactorView(context: Context) : InsetDrawable(context.getDrawable(R.drawable.ic_search_24dp), INSET) {
    private companion object {
        /**
         * Fraction of the bounds inset on each side, so the glyph spans 60% across.
         */
        const val INSET = 0.2f
    }
}
