package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/**
 * The icon a page shows on the floating action button (the search or done icon). Two images are the
 * same when they show the same drawable resource.
 */
class FabImage(context: Context, @DrawableRes val iconRes: Int) {
    /**
     * Loaded once at construction; loadDrawable always returns this same instance.
     */
    val drawable: Drawable? = context.getDrawable(iconRes)

    fun loadDrawable(): Drawable? = drawable

    /**
     * Equality ignores the loaded drawable and compares the resource ids only.
     */
    override fun equals(other: Any?): Boolean = other is FabImage && other.iconRes == iconRes

    override fun hashCode(): Int = iconRes
}
