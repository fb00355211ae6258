package app.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import common.LocaleIntents

/**
 * Asks the home screen to finish a pending automation-plugin edit: with a [blurb] and the plugin [bundle] it
 * returns them as the edit's result, without them it just refreshes (the edit was cancelled).
 */
class RefreshRequest(
    val blurb: CharSequence? = null,
    val bundle: Bundle? = null,
) : ProfileStore.FinishRequest {

    override fun onStateChanged(activity: Activity) {
        // Without a bundle there is nothing to return, so the edit ends cancelled even when a
        // blurb is set.
        if (bundle == null) {
            activity.setResult(Activity.RESULT_CANCELED)
            return
        }
        // The blurb goes as a plain String, or null when there is none.
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(LocaleIntents.EXTRA_BUNDLE, bundle)
                .putExtra(LocaleIntents.EXTRA_BLURB, blurb?.toString())
        )
    }
}
