package app.launcher

/** The home widget's row in the list: the widget item and the app entry it belongs to. */
typealias PinnedWidgetInfo = WidgetListItem
