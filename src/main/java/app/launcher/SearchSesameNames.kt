package app.launcher

import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.sesame.SesameShortcutInfo
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

// The Sesame integration as the search screen reads it.

/** Searches Sesame for [query]; [onComplete] hears the later, fuller results. */
fun SesameIntegration.search(query: String, onComplete: SuggestOnComplete?): SearchResults? = suggest(query, onComplete)

/** The item of a Sesame result. */
fun SesameIntegration.findInfo(shortcut: SesameShortcut): SesameShortcutInfo? = getOrCreateShortcut(shortcut)

/** The ids of the apps Sesame saw used last. */
val SesameIntegration.favorites: List<Int>
    get() = getRecentAppIds()

/** The shortcuts Sesame saw used last. */
val SesameIntegration.shortcuts: List<SesameShortcut>
    get() = getRecentAppShortcuts()
