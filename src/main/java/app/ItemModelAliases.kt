package app

// Callers in this package name the item model here; it lives in app.launcher.
typealias AppEntry = app.launcher.ItemInfo
/**
 * These are aliases, not wrappers: each name is the app.launcher type itself.
 */
typealias BlacklistEntry = app.launcher.ListItemBase
typealias ComponentKey = app.launcher.ComponentKey
