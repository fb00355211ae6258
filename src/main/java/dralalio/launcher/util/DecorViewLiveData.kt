/*
 * Supplies the activity window's decor view, read afresh on each invocation.
 */
package dralalio.launcher.util

import android.app.Activity
import android.view.View
import kotlin.jvm.internal.Lambda

class DecorViewLiveData(
    private val activity: Activity
) : Lambda<View>(0), () -> View {
    override fun invoke(): View {
        return activity.window.decorView
    }
}
