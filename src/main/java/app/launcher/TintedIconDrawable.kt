package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * A small icon tinted with [foregroundColor] in the middle of a circle of [backgroundColor]:
 * the icon of a shortcut that has no picture of its own.
 */
class TintedIconDrawable(
    context: Context,
    icon: Drawable?,
    foregroundColor: Int,
    backgroundColor: Int
) : ScaledDrawable(context, icon, backgroundColor, foregroundColor)
