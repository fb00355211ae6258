package app.launcher

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * Unlike ColorExtractor.withAlpha, this passes alpha on without clamping it.
 */
object ColorUtil {

    /** [color] with its alpha replaced by [alpha] (0..255) */
    @ColorInt
    fun setAlpha(@ColorInt color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)
}
