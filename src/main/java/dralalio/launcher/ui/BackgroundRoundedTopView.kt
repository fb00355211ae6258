/*
 * Gives a ConstraintLayout a background drawable whose top corners are rounded and whose fill is
 * the theme's backgroundColor. Elevation changes are passed on to that drawable so its overlay
 * follows the view.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.launcher.AttributeUtils
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import dralalio.launcher.R

class BackgroundRoundedTopView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val shapeDrawable: MaterialShapeDrawable?

    init {
        // The elevation-overlay variant tints its fill by the elevation it is given, which
        // setElevation below keeps up to date.
        shapeDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_large)
        // Only the top corners are rounded
        val shapeAppearance = ShapeAppearanceModel.Builder()
        // Both top corners use corner family 0 with the large radius, and the bottom corners keep
        // the builder's defaults.
        shapeAppearance.setTopLeftCorner(0, cornerRadius)
        shapeAppearance.setTopRightCorner(0, cornerRadius)

        AttributeUtils.withStyledAttributes(context, intArrayOf(R.attr.backgroundColor)) {
            // An unresolved attribute gives 0, which is a transparent fill.
            shapeDrawable?.fillColor = ColorStateList.valueOf(it.getColor(0, 0))
        }
        shapeDrawable?.shapeAppearanceModel = shapeAppearance.build()
        background = shapeDrawable
    }


    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // The drawable keeps its own elevation, so without this its overlay would stay at the
        // value from the constructor.
        shapeDrawable?.setElevation(elevation)
    }
}
