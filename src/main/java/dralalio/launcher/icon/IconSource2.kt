package dralalio.launcher.icon

import android.graphics.drawable.Drawable

/**
 * Where the custom icon of an item comes from: no icon pack at all, the icon a whole pack
 * has for the app, or one drawable picked from a pack. Null means the default icon.
 */
interface IconSource2 {
    // Package of the icon pack, "~none~" when no pack is involved.
    val packageName: String
}

// The app's own icon, ignoring the icon pack that is applied.
enum class NoIconPack : IconSource2 {
    /**
     * The only value, so a reference check is enough.
     */
    NONE;

    override val packageName: String
        get() = "~none~"
}

// The icon that the icon pack of [packageName] has for the item.
data class PackageSource(override val packageName: String) : IconSource2

/**
 * Another name for PackageSource.
 */
typealias IconPackSource = PackageSource

// One drawable picked from an icon pack.
class IconEntry(val info: IconInfo, val icon: Drawable) : IconSource2 {
    /**
     * The pack the picked drawable belongs to.
     */
    val source: IconPackData
        get() = info.source

    override val packageName: String
        get() = info.source.packageName
}

typealias ShortcutEntry = IconEntry
