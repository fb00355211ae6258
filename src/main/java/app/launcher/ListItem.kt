package app.launcher

import android.graphics.drawable.Drawable

/** Something the details dialog and the lists can show: a label and an icon. */
interface ListItem {
    val label: CharSequence
    val isVisible: Boolean
    val icon: Drawable?
    val iconOverlay: Drawable?
    val isEnabled: Boolean

    /** The name the details dialog shows and lets rename */
    val displayName: CharSequence get() = label

    /** Whether the user may change (rename, new icon) or remove the item */
    fun isDeletable(): Boolean = false

    /**
     * Reading icon may create it, so this default can cost as much as a load. ItemInfo overrides
     * it to check its cache instead.
     */
    val isIconLoaded: Boolean get() = icon != null

    /** The icon; a copy that can be changed when [mutable] */
    fun loadIcon(launcher: dralalio.launcher.core.AppComponent?, mutable: Boolean): Drawable? = icon
}
