package app.launcher

import dralalio.launcher.widget.ResizableWidgetCell
import kotlin.jvm.internal.PropertyReference0Impl

/** `cell::enabled`: whether the widget is placed (enabled) on the home screen. */
internal class EnabledProperty(cell: ResizableWidgetCell) : PropertyReference0Impl(
    cell,
    ResizableWidgetCell::class.java,
    "enabled",
    "getEnabled()Z",
    0
) {
    override fun get(): Any? {
        // Reads isEnabled directly, rather than reflecting on the getter named above.
        return (receiver as ResizableWidgetCell).isEnabled
    }
}
