/*
 * Adapts a platform ShortcutInfo to ShortcutInfo3 by forwarding each getter to the wrapped object.
 * Icons are fetched through the ShortcutCallback, and the user serial comes from the host's
 * analytics2. Several getters map to differently named platform fields, so check each mapping
 * before changing a caller.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import app.launcher.ShortcutCallback
import dralalio.launcher.core.CoreComponent

class ShortcutInfoItem(private val host: CoreComponent, private val iconLoader: ShortcutCallback,
                      private val shortcutInfo: ShortcutInfo
) : ShortcutInfo3 {
    private var dirty = false

    init {
        shortcutInfo.extras
    }
    override fun isPinned(): Boolean {
        return shortcutInfo.isPinned
    }

    override fun getComponent(): ComponentName? {
        return shortcutInfo.activity
    }

    override fun getLongLabel(): CharSequence? = shortcutInfo.longLabel

    override fun getIntents(): Array<Intent> {
        return arrayOf()
    }

    override fun isDynamic(): Boolean {
        return shortcutInfo.isDynamic
    }

    override fun isDynamic2(): Boolean {
        // Reports whether the shortcut is declared in the app manifest, not whether it is dynamic.
        return shortcutInfo.isDeclaredInManifest
    }

    override fun getLastChangedTimestamp(): Long {
        return shortcutInfo.lastChangedTimestamp
    }

    /**
     * Returns the platform rank of the shortcut, not a resource id.
     */
    override fun getIconResId(): Int {
        return shortcutInfo.rank
    }

    override fun getLastUsed(): Long {
        // Returns the serial that analytics2 gives for the shortcut's user handle.
        return host.analytics2.serialFor(shortcutInfo.userHandle)
    }

    override fun getPackageName(): String {
        return shortcutInfo.`package`
    }

    /**
     * Returns the short label; getLongLabel gives the long one.
     */
    override fun getLongLabel2(): CharSequence? {
        return shortcutInfo.shortLabel
    }

    override fun getIcon(size: Int): Drawable? {
        return iconLoader.getShortcutIcon(shortcutInfo, size)
    }

    override fun isEnabled(): Boolean = shortcutInfo.isEnabled

    override fun isEphemeral(): Boolean {
        return dirty
    }

    override fun getKey(): String? {
        return shortcutInfo.id
    }

    override fun getCategories(): Set<String> {
        // The platform may report null categories, so an empty set is returned in that case.
        return shortcutInfo.categories ?: setOf()
    }

    override fun getDisabledMessage(): CharSequence? {
        return shortcutInfo.disabledMessage
    }

}
