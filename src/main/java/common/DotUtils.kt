package common

import androidx.core.graphics.ColorUtils

/**
 * The base colour's alpha is forced to 0xFF, so the result is always opaque.
 */
object DotUtils {
    // The dot colour: the translucent [overlay] laid over the item's opaque [color].
    fun tint(overlay: Int, color: Int): Int = ColorUtils.compositeColors(overlay, ColorUtils.setAlphaComponent(color, 0xFF))
}
