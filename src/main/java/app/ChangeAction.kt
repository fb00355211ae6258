package app

/** What LauncherShortcuts asks the system shortcuts for when a custom icon is taken away. */
typealias ChangeAction = common.SystemShortcuts
