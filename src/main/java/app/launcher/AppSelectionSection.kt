package app.launcher

/** A page of apps to select from, which the rows tell when an app is (un)checked. */
typealias AppSelectionSection = BaseSettingsPage
