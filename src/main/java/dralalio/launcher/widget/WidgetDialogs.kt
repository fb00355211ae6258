package dralalio.launcher.widget

/** The widget tutorial dialogs (fill screen, replace clock). */
typealias WidgetDialogs = LauncherShortcuts
