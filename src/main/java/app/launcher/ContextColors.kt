package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Colors and drawables of the app's resources, read through the context's theme.
 */
object ContextColors {
    @ColorInt
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    /** The drawable, tinted in the theme's secondary colour (as section icons are). */
    fun tint(context: Context, @DrawableRes id: Int): Drawable {
        // mutate() gives this drawable its own state, so the tint stays off other users of the
        // resource. A missing resource throws at !!.
        val drawable = ContextCompat.getDrawable(context, id)!!.mutate()
        drawable.setTint(getAttributeColor(context, dralalio.launcher.R.attr.onBackgroundSecondaryColor))
        return drawable
    }
}
