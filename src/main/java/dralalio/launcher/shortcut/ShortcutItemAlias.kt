package dralalio.launcher.shortcut

/**
 * A shortcut on the launcher's lists (pinned, search, dialogs): callers name ShortcutInfo so; the in-memory
 * manifest shortcut of ShortcutItem.kt is ManifestShortcut.
 */
typealias ShortcutItem = ShortcutInfo
