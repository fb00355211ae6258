package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable

// The drawable, inset by [padding] pixels, as an icon of the current shape (for items that
// have no app icon of their own, such as widgets).
fun IconBitmapFactory.loadIcon(icon: Drawable, padding: Int): Drawable =
    applyBadge(if (padding > 0) InsetDrawable(icon, padding) else icon, null)
