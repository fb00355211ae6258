/*
 * Long-press handler that removes the pressed view from the activity's root view, cancels any job
 * in the shared reference, and consumes the event.
 */
package dralalio.launcher.util

import android.view.View
import dralalio.launcher.ui.HomeActivity
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

internal class LongClickRemover(val activity: HomeActivity, val jobRef: AtomicReference<Job?>) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        activity.rootView.removeView(view)
        jobRef.get()?.cancel()
        return true
    }
}
