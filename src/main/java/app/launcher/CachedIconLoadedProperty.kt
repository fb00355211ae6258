/*
 * Exposes a cell's cachedIconLoaded flag as a read-only property reference whose get reads it from
 * the bound cell.
 */
package app.launcher

import dralalio.launcher.widget.ResizableWidgetCell
import kotlin.jvm.internal.PropertyReference0Impl

internal class CachedIconLoadedProperty(widgetCell: ResizableWidgetCell) : PropertyReference0Impl(
    widgetCell,
    ResizableWidgetCell::class.java,
    "cachedIconLoaded",
    "getCachedIconLoaded()Z",
    0
) {

    override fun get(): Any? {
        return (receiver as ResizableWidgetCell).cachedIconLoaded
    }
}
