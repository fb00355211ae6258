package dralalio.launcher.widget

/** A widget placed in the launcher: the item with its cell size and flags. */
typealias WidgetItemInfo = ResizableWidgetCell
