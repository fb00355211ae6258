package app.launcher

import android.os.Bundle

/**
 * Asks the home screen to finish a pending automation-plugin edit: with a [blurb] and the plugin [bundle] it
 * returns them as the edit's result, without them it just refreshes (the edit was cancelled).
 */
class RefreshRequest(
    val blurb: CharSequence? = null,
    val bundle: Bundle? = null,
)
