/*
 * Holds a shortcut rebuilt from stored values. The ShortcutInfo3 getters return the id, change
 * timestamp, package and user serial given to the constructor, and pinned state is decoded from
 * the flag word. Every other getter throws UnsupportedOperationException, so callers may ask this
 * object only for those values.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * All stored fields are read-only vals, so a cached item never changes after it is built.
 */
class CachedShortcutItem(
        iconRes: Int,
        private val id: String,
        private val lastChangedTimestamp: Long,
        private val packageName: String,
        private val userSerial: Long,
        private val flags: Int
) : ShortcutInfo3 {

    /**
     * This is a mask test: flags 3 gives 3 and 2 = 2, so the shortcut is pinned; flags 4 gives 0,
     * so it is not.
     */
    override fun isPinned(): Boolean {
        // bit 2 of the stored flags marks a pinned shortcut
        return (flags and 2) == 2
    }

    override fun getComponent(): ComponentName? {
        throw UnsupportedOperationException()
    }

    override fun getLongLabel(): CharSequence? {
        throw UnsupportedOperationException()
    }

    override fun getIntents(): Array<Intent> {
        throw UnsupportedOperationException()
    }

    override fun isDynamic(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun isDynamic2(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getLastChangedTimestamp(): Long {
        return lastChangedTimestamp
    }

    override fun getIconResId(): Int {
        throw UnsupportedOperationException()
    }

    /**
     * Returns the user serial, which ShortcutInfoItem also returns from this getter.
     */
    override fun getLastUsed(): Long {
        return userSerial
    }

    override fun getPackageName(): String = packageName

    override fun getLongLabel2(): CharSequence? {
        throw UnsupportedOperationException()
    }

    override fun getIcon(size: Int): Drawable? {
        throw UnsupportedOperationException()
    }

    override fun isEnabled(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun isEphemeral(): Boolean {
        throw UnsupportedOperationException()
    }

    /**
     * Returns the stored id, which is never null here even though the type allows it.
     */
    override fun getKey(): String? = id

    override fun getCategories(): Set<String> {
        throw UnsupportedOperationException()
    }

    override fun getDisabledMessage(): CharSequence? {
        throw UnsupportedOperationException()
    }
}
