package dralalio.launcher.shortcut

/** Builds and updates shortcut rows (ShortcutInfo2) from system, Sesame and legacy install shortcuts. */
typealias ShortcutMapper = LauncherShortcuts
