package common

import android.content.Context
import android.widget.Toast
import app.launcher.ErrorReporter
import dralalio.launcher.R

/** The short messages of the shortcut flows. */
object Toasts {

    fun show(context: Context, messageRes: Int) {
        // Toast needs a Looper thread; callers show these from the main thread.
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
    }

    /** The activity a shortcut or its configuration needs can't be started. */
    fun showActivityNotFound(context: Context) {
        show(context, R.string.error_app_not_available)
    }

    /** The system refused to pin a shortcut. */
    fun showPinFailed(context: Context) {
        show(context, R.string.error_shortcut_not_available)
    }

    /** Records an error that a shortcut flow went on from. */
    fun report(exception: Throwable) {
        // Only records the error; the user sees nothing.
        ErrorReporter.recordException(exception)
    }
}
