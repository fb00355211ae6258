/*
 * Draws a view whose background is a shape drawable filled with the theme's windowBackground color
 * and rounded with the huge corner radius. Elevation changes on the view are mirrored onto that
 * drawable.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import dralalio.launcher.R
import app.launcher.AttributeUtils
import app.launcher.ShapeAppearance

class SettingsToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    // Nullable because View's constructor may call setElevation before this is assigned
    private val backgroundDrawable: ShapeBackgroundDrawable? = ShapeBackgroundDrawable.create(context)

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_huge)
        val shapeBuilder = ShapeAppearance.Builder()
        shapeBuilder.setCornerRadius(0, cornerRadius)
        AttributeUtils.withStyledAttributes(context, intArrayOf(android.R.attr.windowBackground)) {
            // If windowBackground has no color, the fill falls back to transparent.
            backgroundDrawable?.fillColor = ColorStateList.valueOf(it.getColor(0, Color.TRANSPARENT))
            setBackgroundColor(Color.RED)
        }
        // The shape is applied after the fill, using the radius read from resources.
        backgroundDrawable?.shapeAppearanceModel = shapeBuilder.build()

        // The drawable becomes the background last, so it replaces the color set inside the
        // attribute block.
        background = backgroundDrawable
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Keeps the drawable's elevation equal to the view's.
        backgroundDrawable?.setElevation(elevation)
    }
}
