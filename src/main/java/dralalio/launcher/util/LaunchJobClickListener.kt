/*
 * On a tap, launches one coroutine in the activity's scope. It hides the view in viewRef, saves a
 * screenshot of the activity's root view, shows the view again, and reports an error if saving
 * failed.
 */
package dralalio.launcher.util

import android.view.View
import app.launcher.ErrorReporter
import dralalio.launcher.ui.HomeActivity
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A tap on the screenshot listener view saves a screenshot of the home screen, the listener view hidden. */
internal class LaunchJobClickListener(
    private val saver: ScreenshotSaver,
    private val jobRef: AtomicReference<Job?>,
    private val activity: HomeActivity,
    private val viewRef: AtomicReference<View?>
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Taps are ignored while a save is still running.
        if (jobRef.get()?.isActive == true) return
        jobRef.set(activity.launch {
            val listenerView = viewRef.get()
            listenerView?.visibility = View.INVISIBLE
            val saved = try {
                saver.createAndSaveScreenshot(activity.findRootView())
            } finally {
                // In finally, so the view reappears even if saving throws or is cancelled.
                listenerView?.visibility = View.VISIBLE
            }
            if (!saved) {
                ErrorReporter.showUnknownError(activity)
            }
        })
    }
}
