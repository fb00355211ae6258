/*
 * Represents a scrollbar list row that holds an icon and a label, and caches two tinted versions
 * of the icon. The label is wrapped at 80% text size, and the id comes from
 * ItemDefaults.defaultId(kind). Equality and hashing use only that id. getDrawableForColor tints
 * tintableIcon and keeps the result for the last color asked for. getTintedIconForWallpaper tints
 * the original icon, wraps it in a MediaIcon, and keeps it for the last wallpaper brightness.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan

import app.launcher.ContextColors
import app.launcher.ItemDefaults
import app.launcher.MediaIcon

import dralalio.launcher.R
import dralalio.launcher.util.ViewUtil

/**
 * By default tintableIcon is a new drawable made from the icon's constant state, so color tinting
 * has its own instance apart from icon. It falls back to icon itself when there is no constant
 * state.
 */
class IconItem(
    private val icon: Drawable,
    label: String = "",
    kind: ItemKind,
    private val tintableIcon: Drawable = icon.constantState?.newDrawable() ?: icon
) : ListItem(kind) {
    override val label: CharSequence
    override val id: Long
    private var cachedDrawable: Drawable? = null
    private var cachedColor: Int? = null
    private var tintedIcon: MediaIcon? = null
    private var darkWallpaper: Boolean? = null

    init {
        val label_ = SpannableStringBuilder()

        // Reduce label text size
        val span = RelativeSizeSpan(0.8f)
        label_.append(label, span, 0)

        this.label = label_
        this.id = ItemDefaults.defaultId(kind)
    }

    /**
     * Caches one drawable for the last color. The first call always tints, because cachedColor
     * starts null and the run branch is taken. A call with 5 and then 5 tints once; a call with 5
     * and then 7 tints again and replaces the cache.
     */
    fun getDrawableForColor(color: Int): Drawable? {
        cachedColor?.let { cached ->
            if (cached != color) {
                cachedColor = color
                cachedDrawable = ViewUtil.tintDrawable(tintableIcon, color)
            }
        } ?: run {
            cachedColor = color
            cachedDrawable = ViewUtil.tintDrawable(tintableIcon, color)
        }

        return cachedDrawable
    }

    /**
     * Any ListItem with the same id counts as equal, not only an IconItem. hashCode uses the same
     * id, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListItem) return false

        return this.id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    // Tinted for the wallpaper brightness; rebuilt when that changes.
    fun getTintedIconForWallpaper(
        context: Context, dark: Boolean
    ): Drawable? {
        // darkWallpaper starts null, so the first call always builds the icon. After that it is
        // rebuilt only when dark flips.
        if (darkWallpaper != dark) {
            darkWallpaper = dark

            val colorResource = if (dark) R.color.on_wallpaper_dark else R.color.on_wallpaper_light
            val color = ContextColors.getColor(context, colorResource)
            val mediaIcon = MediaIcon(ViewUtil.tintDrawable(icon, color))
            mediaIcon.setContext(context)
            tintedIcon = mediaIcon
        }

        return tintedIcon
    }
}
