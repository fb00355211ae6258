/*
 * Styles a MaterialButton in code with rounded corners, padding, a minimum height, centered text,
 * a stroke width, a press scale animator and a typeface picked from the isFontExtravagant
 * attribute. A companion helper builds two-line labels whose second line is drawn smaller.
 */
package dralalio.launcher.ui

import android.animation.AnimatorInflater
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.Gravity
import app.launcher.AttributeUtils
import com.google.android.material.shape.ShapeAppearanceModel
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import com.google.android.material.button.MaterialButton

open class ButtonDefaultBackground @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MaterialButton(context, attrs, defStyleAttr) {

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_very_large)
        val shapeAppearanceBuilder = ShapeAppearanceModel.Builder()
        // All four corners share the same very large radius.
        shapeAppearanceBuilder.setAllCorners(0, cornerRadius)
        val padding32 = AttributeUtils.getDimensionPixelSize(context, R.dimen.material32)
        val padding8 = AttributeUtils.getDimensionPixelSize(context, R.dimen.material8)

        // An extra of 0 and a multiplier of 1.25 add a quarter line of space, which spaces out the
        // two lines from appendSubtitle.
        setLineSpacing(0f, 1.25f)
        setPadding(padding32, padding8, padding32, padding8)
        setMinHeight(AttributeUtils.getDimensionPixelSize(context, R.dimen.material72))
        setGravity(Gravity.CENTER)
        setStrokeWidth(context.resources.getDimensionPixelSize(R.dimen.stroke_width_button))
        shapeAppearanceModel = shapeAppearanceBuilder.build()

        // When the attribute is absent, getBoolean returns true, and that value is passed as
        // pickTypeface's first argument.
        val typedArray = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.isFontExtravagant))
        typeface = LauncherApplication.getComponent(context).editor.fontSet.pickTypeface(typedArray.getBoolean(0, true), true)
        stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.selection_scale_down)
        // Recycling happens only after the boolean has been read, because reading a recycled array
        // fails.
        typedArray.recycle()
    }

    companion object {
        fun appendSubtitle(title: CharSequence, subtitle: CharSequence?): CharSequence {
            // A null or empty subtitle returns the title object itself.
            if (subtitle.isNullOrEmpty()) {
                return title
            }
            // The factor is 6/7, so 14sp text shows its subtitle at 12sp.
            val subTitleSpan = RelativeSizeSpan(0.857142857f)
            val builder = SpannableStringBuilder()
            builder.append(title)
            builder.append('\n')
            // The span covers only the subtitle, which the newline places on its own second line.
            builder.append(subtitle, subTitleSpan, 0)
            return builder
        }
    }
}
