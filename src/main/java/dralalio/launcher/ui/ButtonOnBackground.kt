/*
 * Button whose background and ripple colors come from the theme's backgroundColor and
 * onBackgroundRippleColor. Because this runs after the parent's init block, these colors replace
 * any it set.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import app.launcher.AttributeUtils
import dralalio.launcher.R

class ButtonOnBackground @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ButtonDefaultBackground(context, attrs, defStyleAttr) {

    init {
        AttributeUtils.withStyledAttributes(context, intArrayOf(R.attr.backgroundColor, R.attr.onBackgroundRippleColor)) {
            setBackgroundColor(it.getColor(0, 0))
            rippleColor = ColorStateList.valueOf(it.getColor(1, 0))
        }
    }
}
