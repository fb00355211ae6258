package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import dralalio.launcher.shortcut.ShortcutInfo2

// An icon pack that also draws icons for shortcuts.
interface ShortcutIconResolver {
    /**
     * Packs implementing IconProvider answer this through getIconForShortcut.
     */
    fun getShortcutDrawable(info: ShortcutInfo2): Drawable?
}

interface IconProvider : ShortcutIconResolver {
    /**
     * The single method an IconProvider has to implement.
     */
    fun getIconForShortcut(shortcutInfo: ShortcutInfo2): Drawable?

    override fun getShortcutDrawable(info: ShortcutInfo2): Drawable? = getIconForShortcut(info)
}
