package app.launcher

import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import java.lang.ref.WeakReference

/**
 * Finishes the settings screen, or closes any other launcher screen still referenced; the home screen stays.
 */
internal object ActivityFinisher : (WeakReference<BaseActivity>) -> Unit {

    override fun invoke(activity: WeakReference<BaseActivity>) {
        // A cleared reference gives null, which matches no branch, so nothing happens. The
        // specific screen types must stay above BaseActivity, which matches every other value.
        when (val value = activity.get()) {
            is SettingsActivity -> value.finish()
            is HomeActivity -> Unit
            is BaseActivity -> value.closeScreen()
        }
    }
}
