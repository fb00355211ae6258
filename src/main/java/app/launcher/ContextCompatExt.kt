package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

/** The color [id], in this context's theme. */
fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/** The drawable [id] of this app's resources; it must exist. */
fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable =
    requireNotNull(ContextCompat.getDrawable(this, id)) { "No drawable $id" }

/** The drawable [id] of this context's (maybe another package's) resources, or null. */
fun Context.loadDrawable(@DrawableRes id: Int): Drawable? = ResourcesCompat.getDrawable(resources, id, theme)
