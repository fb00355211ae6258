package app.launcher

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

/** The color the context's theme gives the attribute [attr] (a color or a color resource). */
@ColorInt
fun Context.resolveColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    // Throws when the theme has no value for [attr]. Passing true makes references resolve to
    // their final value.
    check(theme.resolveAttribute(attr, value, true)) { "Attribute not set in the theme: $attr" }
    // A resource id means the attribute points to a color resource, which is then loaded.
    // Otherwise data holds the color itself.
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

/** The boolean the context's theme gives the attribute [attr]; false when the theme doesn't set it. */
fun Context.resolveBooleanAttribute(@AttrRes attr: Int): Boolean {
    val value = TypedValue()
    // An attribute that is set but is not a boolean gives false, the same as an unset one.
    return theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0
}
