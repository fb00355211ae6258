package app.launcher

import android.app.Activity
import android.os.IBinder

/**
 * Window-token lookup for an activity; WindowTokenUtils in common does the same.
 */
object WindowUtils {
    // Token of the activity's window, null while it has none (not attached yet).
    fun getWindowToken(activity: Activity): IBinder? = activity.window?.decorView?.windowToken
}
