package dralalio.launcher.ui

import android.app.Activity
import dralalio.launcher.R

/** Set-up shared by the screens opened over the home screen. */
object BaseFragment {
    /** Before the activity is created: it slides in from the bottom, the way finish() slides it out. */
    fun prepareActivity(activity: Activity) {
        // The first resource is the entering animation and the second the exiting one.
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }
}
