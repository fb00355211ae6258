/*
 * Tints a drawable with one colour through DrawableCompat; a null drawable is skipped.
 */
package common

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

object DrawableTinting {
    fun setTint(drawable: Drawable?, color: Int) {
        if (drawable != null) DrawableCompat.setTint(drawable, color)
    }
}
