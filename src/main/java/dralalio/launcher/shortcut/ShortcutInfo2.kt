package dralalio.launcher.shortcut

/** A row of the Shortcut table; the mapper, the DAO and the item model all pass the same entity. */
typealias ShortcutInfo2 = ShortcutEntity
