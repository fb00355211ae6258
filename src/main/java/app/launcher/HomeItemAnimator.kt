package app.launcher

import android.content.Context
import androidx.recyclerview.widget.DefaultItemAnimator

/** The item animator of the home list: the default animations, at the platform's short animation time. */
class HomeItemAnimator(context: Context) : DefaultItemAnimator() {

    init {
        val duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        addDuration = duration
        removeDuration = duration
        moveDuration = duration
        changeDuration = duration
        // Off, so a changed row is rebound in place rather than cross-faded between two holders.
        supportsChangeAnimations = false
    }
}
