package app.launcher

import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

/**
 * Finishes the settings screen, or closes any other launcher screen still referenced.
 */
internal object ActivityFinisher : (WeakReference<BaseActivity>) -> Unit {

    override fun invoke(activity: WeakReference<BaseActivity>) {
        when (val value = activity.get()) {
            is SettingsActivity -> value.finish()
            is BaseActivity -> value.closeScreen()
        }
    }
}
