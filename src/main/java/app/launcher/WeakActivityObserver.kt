/*
 * Runs each observed value as a callback, handing it a weak reference to the activity.
 */
package app.launcher

import androidx.lifecycle.Observer
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

internal class WeakActivityObserver<T>(private val activity: BaseActivity) : Observer<T> {
    override fun onChanged(t: T) {
        // A non-function value fails here with ClassCastException.
        @Suppress("UNCHECKED_CAST")
        dispatch(t as (WeakReference<BaseActivity>) -> Unit)
    }

    fun dispatch(fn: (WeakReference<BaseActivity>) -> Unit) {
        fn.invoke(WeakReference(activity))
    }
}
