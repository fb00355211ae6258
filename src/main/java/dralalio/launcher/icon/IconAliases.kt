package dralalio.launcher.icon

// Names under which some callers know the icon classes.
typealias IconManager = AdaptiveIconManager

internal typealias IconPackManager = IconPackChooser

typealias IconPackItem = app.launcher.ItemInfo

/** Gives an icon view the icon size the user chose (the size setting of the icons). */
fun android.content.Context.prefs(iconView: android.view.View) {
    // Looks up the icon manager from the application on every call.
    dralalio.launcher.core.LauncherApplication.get(this).iconManager.setViewSize(iconView)
}
