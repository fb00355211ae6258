package dralalio.launcher.sesame

/** Names ShortcutManager uses for the Sesame integration and its items. */
typealias SesameManager = SesameIntegration

/**
 * Aliases only: these are the same classes, not subtypes.
 */
typealias SesameShortcutItem = SesameShortcutInfo

typealias SesameActionItem = SesameActionConfigInfo
