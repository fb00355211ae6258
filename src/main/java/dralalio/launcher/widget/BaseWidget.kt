package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.content.Context
import android.view.MotionEvent
import dralalio.launcher.core.AppComponent

/**
 * The view of a home screen widget. It knows the list row that shows it so that a long press
 * on the widget reaches the row (to move or remove the widget) like one on any other tile.
 */
open class BaseWidget(context: Context) : AppWidgetHostView(context) {

    constructor(component: AppComponent) : this(component.context)

    var widgetViewHolder: WidgetViewHolder? = null
        private set

    /**
     * Posted on ACTION_DOWN; a press held for the long-press timeout long-presses the row, not the
     * widget.
     */
    private val longPress = Runnable {
        val holder = widgetViewHolder ?: return@Runnable
        if (holder.itemView.performLongClick()) {
            hasPerformedLongPress = true
        }
    }
    private var hasPerformedLongPress = false

    fun setWidgetViewHolder(holder: WidgetViewHolder) {
        widgetViewHolder = holder
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // After a long press, the next event is intercepted so the widget's own views stop getting
        // the gesture.
        if (hasPerformedLongPress) {
            hasPerformedLongPress = false
            return true
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                removeCallbacks(longPress)
                postDelayed(longPress, android.view.ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> removeCallbacks(longPress)
        }
        return false
    }

    override fun cancelLongPress() {
        super.cancelLongPress()
        removeCallbacks(longPress)
        hasPerformedLongPress = false
    }
}
