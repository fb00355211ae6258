package dralalio.launcher.sesame

import android.util.LruCache

// Creates the shortcut cache, holding up to 64 entries.
internal object LruCacheFactory : () -> LruCache<String, SesameShortcutInfo> {
    /**
     * Each call builds a new, empty cache; past 64 entries, the least recently used one is
     * evicted.
     */
    override fun invoke(): LruCache<String, SesameShortcutInfo> = LruCache(64)
}
