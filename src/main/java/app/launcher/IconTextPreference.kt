package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.AppComponent

internal open class IconTextPreference(launcherComponent: AppComponent,
                                       listener: ItemActionListener?,
                                       view: View,
                                       enabled: Boolean = true)
    : BaseIconPreference(launcherComponent, listener, view, enabled = enabled) {

    fun setTextAndIcon(text: CharSequence, icon: Drawable) {
        textView.text = text
        super.setIcon(icon)
    }

    fun setTextAndIconValid(text: CharSequence, icon: Drawable?): Boolean {
        textView.text = text
        return super.setIconValid(icon) && text.isNotEmpty()
    }
}
