package dralalio.launcher.icon

import android.graphics.drawable.Drawable

/**
 * Supplies the icons shown by the custom icon screens and applies the one the user picks.
 * [SelectCustomIconScreen] loads them; the search screen hands every call on to it.
 */
interface IconSource {

    // The icon at the position when it has been loaded already.
    fun getCachedDrawable(position: Int): Drawable?

    // Loads the icon at the position (keeping it for getCachedDrawable).
    suspend fun loadDrawable(position: Int): Drawable? = loadIcon(position)

    // Applies the chosen icon to the item being edited.
    fun setCustomIcon(info: IconInfo): Unit = attachInfo(info)

    // Same as loadDrawable, the name the view holders call; a source overrides one of the two.
    suspend fun loadIcon(id: Int): Drawable? = loadDrawable(id)

    // Same as setCustomIcon, the name the view holders call; a source overrides one of the two.
    fun attachInfo(info: IconInfo): Unit = setCustomIcon(info)
}
