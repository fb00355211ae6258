package dralalio.launcher.widget

/** A widget among an app's actions (the shortcut list of an app holds its widgets' cells too). */
typealias WidgetEntry = ResizableWidgetCell
