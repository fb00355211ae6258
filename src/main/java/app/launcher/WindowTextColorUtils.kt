/*
 * Chooses white or black text, whichever contrasts more with a background color.
 */
package app.launcher

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/** Picks a text color readable on the [background] color. */
class WindowTextColorUtils(@ColorInt private val background: Int) {
    @ColorInt
    fun textColor(): Int {
        // The background is made opaque first, because contrast is measured against an opaque
        // color. Ties go to white.
        val onWhite = ColorUtils.calculateContrast(Color.WHITE, ColorUtils.setAlphaComponent(background, 255))
        val onBlack = ColorUtils.calculateContrast(Color.BLACK, ColorUtils.setAlphaComponent(background, 255))
        return if (onWhite >= onBlack) Color.WHITE else Color.BLACK
    }
}
