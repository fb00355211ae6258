package app.launcher

import android.content.Context
import dralalio.launcher.R

class IconDrawable constructor(
    context: Context,
    borderColor: Int = ContextColors.getColor(context, R.color.grey_100)
) : OutlinedShapeDrawable(context, borderColor) {
    private val dimAlpha = 0.25f

    override fun getFillAlpha(): Float {
        return dimAlpha
    }
}
