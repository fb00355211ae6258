package common

/** An item of the launcher's lists, as ShortcutManager names it. */
typealias Item = app.launcher.ItemInfo
