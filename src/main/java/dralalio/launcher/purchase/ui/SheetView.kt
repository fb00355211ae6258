/*
 * A ConstraintLayout whose background is a Material shape drawable. The drawable has large rounded
 * top corners, a themed stroke and a themed fill. Its elevation overlay is kept in step with the
 * view's elevation through the setElevation override.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.launcher.resolveDimension
import app.launcher.withStyledAttributes
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class SheetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val backgroundDrawable: MaterialShapeDrawable? = MaterialShapeDrawable.createWithElevationOverlay(context)

    /**
     * If this runs from the superclass constructor, backgroundDrawable is not yet assigned, and
     * the safe call skips it. After construction, it keeps the drawable's elevation overlay
     * matching the view.
     */
    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        backgroundDrawable?.setElevation(elevation)
    }

    init {
        val cornerRadius = resources.getDimension(dralalio.launcher.R.dimen.corner_radius_large)
        val appearanceBuilder = ShapeAppearanceModel.Builder()
                .setTopLeftCorner(0, cornerRadius)
                .setTopRightCorner(0, cornerRadius)
        // Index 0 (backgroundColorSecondary) colors the stroke and index 1 (backgroundColor)
        // colors the fill. An attribute the theme does not resolve falls back to transparent.
        context.withStyledAttributes(intArrayOf(
                dralalio.launcher.R.attr.backgroundColorSecondary,
                dralalio.launcher.R.attr.backgroundColor)) { attrs ->
            backgroundDrawable?.setStroke(context.resolveDimension(dralalio.launcher.R.dimen.stroke_width_button).toFloat(),
                    attrs.getColor(0, Color.TRANSPARENT))
            backgroundDrawable?.setFillColor(ColorStateList.valueOf(attrs.getColor(1, Color.TRANSPARENT)))
            setBackgroundColor(Color.RED)
        }
        backgroundDrawable?.setShapeAppearanceModel(appearanceBuilder.build())
        // The shape model is applied before the drawable becomes the background, and this replaces
        // the color set inside the attribute block.
        background = backgroundDrawable
    }
}
