package common

// Callers in this package name the item model here; it lives in app.launcher.
typealias AppEntry = app.launcher.ItemInfo
/**
 * Aliases only. Each name and its app.launcher type are the same type and can be mixed freely.
 */
typealias BlacklistEntry = app.launcher.ListItemBase
typealias ComponentKey = app.launcher.ComponentKey
typealias HiddenItem = app.launcher.HiddenItem
typealias AppInfo = app.launcher.AppInfo
typealias AppItem = app.launcher.AppItem
