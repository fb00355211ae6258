/*
 * Stands in for a widget by drawing a rounded background and ignoring every content update it
 * receives.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

@SuppressLint("ViewConstructor")
class DeferredWidgetView(component: AppComponent) : BaseWidget(component) {
    init {
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_rounded_widget_deferred)
    }

    /**
     * Incoming RemoteViews are discarded, so this view shows only its background.
     */
    override fun updateAppWidget(views: RemoteViews) {
        // NO-OP
    }
}
