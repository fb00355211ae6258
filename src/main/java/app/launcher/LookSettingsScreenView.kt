package app.launcher

/** The look settings' screen, with the preview of the home screen above the list. */
typealias LookSettingsScreenView = LookSettingsFragment
