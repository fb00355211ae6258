/*
 * Exposes a ResizableWidgetCell's cachedIcon as a bound property reference whose get reads it from
 * the receiver.
 */
package app.launcher

import dralalio.launcher.widget.ResizableWidgetCell

internal class CachedIconProperty(cell: ResizableWidgetCell) : BoundPropertyReference(cell, ResizableWidgetCell::class.java, "cachedIcon", "getCachedIcon()Landroid/graphics/drawable/Drawable;", 0) {
    override fun get(): Any? {
        return (this.receiver as ResizableWidgetCell).cachedIcon
    }
}
