package app.launcher

/** The root of the settings, where the settings view model starts. */
typealias NotifierPreference = SettingsRootScreen
