package app.launcher

import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import java.lang.ref.WeakReference

internal object ActivityFinisher : (WeakReference<BaseActivity>) -> Unit {
    override fun invoke(weakActivity: WeakReference<BaseActivity>) {
        val activity = weakActivity.get()
        if (activity != null && activity !is HomeActivity) {
            activity.finish()
        }
    }
}
