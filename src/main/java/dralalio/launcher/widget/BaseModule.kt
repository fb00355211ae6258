package dralalio.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import dralalio.launcher.core.AppComponent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The launcher's AppWidgetHost: its views are [BaseWidget]s, it listens only while the launcher is
 * shown, and it tells the widget preview screens when the installed widget providers change.
 */
class BaseModule(app: AppComponent) : AppWidgetHost(app.context, HOST_ID) {

    // A screen that lists widget providers and reloads them when they change.
    interface WidgetPreviewCallbacks {
        fun onProvidersChanged()
    }

    private val callbacks = CopyOnWriteArrayList<WidgetPreviewCallbacks>()
    private var listening = false

    fun addCallbacks(callback: WidgetPreviewCallbacks) {
        // A screen registered twice is told only once.
        callbacks.addIfAbsent(callback)
    }

    fun removeCallbacks(callback: WidgetPreviewCallbacks) {
        callbacks.remove(callback)
    }

    override fun onProvidersChanged() {
        // The copy-on-write list lets a callback remove itself while it is being called.
        for (callback in callbacks) callback.onProvidersChanged()
    }

    override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
        BaseWidget(context)

    fun setListening(listening: Boolean) {
        // A call with the state already in effect does nothing.
        if (this.listening == listening) return
        try {
            if (listening) startListening() else stopListening()
            // Set only after the call succeeds, so a failed start is tried again on the next call.
            this.listening = listening
        } catch (e: Exception) {
            // The system's widget service may be gone (e.g. while it restarts).
            app.launcher.ErrorReporter.recordException(e)
        }
    }

    // Forgets the views made so far (the launcher's views are being destroyed).
    public override fun clearViews() {
        super.clearViews()
    }

    companion object {
        const val HOST_ID = 1024
    }
}
