/*
 * Holds one widget view inside a FrameLayout item of a list. Content is built only once attached
 * becomes true, in the first posted callback after construction; before that, setWidget only
 * records the widget. Later calls rebuild the view when the widget id changes and otherwise resize
 * it, forcing the resize when the align mode differs from lastSize. refresh rebuilds the current
 * widget.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.launcher.ErrorReporter
import app.launcher.ItemActionListener
import app.launcher.ItemAdapter
import dralalio.launcher.core.AppComponent

class WidgetViewHolder(
    component: AppComponent,
    actionListener: ItemActionListener,
    itemView: View
) : ItemAdapter.Holder(component, actionListener, itemView) {

    override fun canSwipe(): Boolean {
        return true
    }

    private val component: AppComponent = component

    private var widget: ResizableWidgetCell? = null
    private var contentView: BaseWidget? = null
    private var attached: Boolean = false

    init {
        // Deferred so a widget set during binding is inflated once, on the first queue pass.
        itemView.post {
            if (!attached) {
                attached = true
                widget?.let { inflateContent(it) }
            }
        }
    }

    private fun inflateContent(widget: ResizableWidgetCell) {
        // Requires itemView to be a FrameLayout; the cast throws otherwise.
        val layout = itemView as FrameLayout

        // Remove the old contentView
        if (contentView != null) {
            layout.removeView(contentView)
        }

        // Inflate the new one
        val view = component.widgetHost.createWidgetView(widget, this)
        if (view != null) {
            if (attached) widget.updateWidgetSize(layout, view, true)
            (view.parent as? ViewGroup)?.removeView(view)
            try {
                layout.addView(view)
            } catch (e: Exception) {
                // On failure contentView still becomes this view.
                ErrorReporter.recordException(e)
            }
        }

        // Set the contentView
        contentView = view
    }

    fun setWidget(widget: ResizableWidgetCell) {
        // The same widget id keeps the existing view and skips inflation.
        if (this.widget == null || this.widget!!.widgetId != widget.widgetId) {
            this.widget = widget
            if (attached) inflateContent(widget)
        }
        if (attached) {
            contentView?.let {
                // Forced when binding first or when the align mode changed, for example lastSize 0
                // and alignMode 1.
                widget.updateWidgetSize(itemView, it, lastSize == null || widget.alignMode != lastSize)
            }
        }
        // Updated even before attachment, so the first size update after attaching may not be
        // forced.
        if (lastSize == null || lastSize!! != widget.alignMode) {
            lastSize = widget.alignMode
        }
    }

    private var lastSize: Int? = null

    fun refresh() {
        if (!attached) return
        widget?.let {
            inflateContent(it)
        }
    }

    override fun toString() : String {
        return "Gg7uyxipRf0qbHwLZ5VWdw(Og7uyxipWvopdA=${widget})"
    }

}
