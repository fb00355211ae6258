package dralalio.launcher.widget

// The list of one app's widgets, under the names its callers use.
typealias WidgetGroupScreen = SecondaryWidgetPreviewScreen

/**
 * Another name for the same class, not a separate screen type.
 */
typealias WidgetPreviewInfo = SecondaryWidgetPreviewScreen
