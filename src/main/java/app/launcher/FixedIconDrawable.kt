package app.launcher

import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/**
 * An icon that already has its final shape: the icon factory draws it as it is, neither
 * wrapped into the icon shape nor scaled, and gives it the shadow of the shaped icons.
 */
open class FixedIconDrawable(base: Drawable?) : DrawableWrapper(base)
