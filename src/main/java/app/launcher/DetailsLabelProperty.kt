/*
 * Property reference that reads detailsLabel from a ResizableWidgetCell receiver, giving
 * PropertyReference the getter's JVM signature.
 */
package app.launcher

import dralalio.launcher.widget.ResizableWidgetCell

internal
class DetailsLabelProperty(widget: ResizableWidgetCell)
        : PropertyReference(widget, ResizableWidgetCell::class.java, "detailsLabel", "getDetailsLabel()Ljava/lang/CharSequence;", 0) {
    override fun get(): Any? {
        return (receiver as ResizableWidgetCell).detailsLabel
    }
}
