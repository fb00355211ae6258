package dralalio.launcher.icon

// Names under which some callers know the icon classes.
typealias IconManager = AdaptiveIconManager

internal typealias IconPackManager = IconPackChooser

typealias IconPackItem = app.launcher.ItemInfo
