package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.Job
import dralalio.launcher.core.AppComponent

internal open class IconTextPreference(launcherComponent: AppComponent,
                                       listener: ItemActionListener?,
                                       view: View,
                                       enabled: Boolean = true)
    : BaseIconPreference(launcherComponent, listener, view, enabled = enabled) {

    /**
     * Text is set before the icon, so the base call sees the new label already in place.
     */
    fun setTextAndIcon(text: CharSequence, icon: Drawable?) {
        textView.text = text
        super.setIcon(icon)
    }

    private var loadJob: Job? = null

    /** The image the tile shows (a widget's preview). */
    fun getPreviewView(): ImageView = iconImageView

    /** Keeps the load of the tile's content, cancelling the one of the item it showed before. */
    @JvmName("replaceLoadJob")
    fun setLoadJob(job: Job) {
        // Cancelling first stops a load still running for the previous item from writing into this
        // tile.
        loadJob?.cancel()
        loadJob = job
    }

    /**
     * Text is set even on false; true needs an accepted icon and non-empty text.
     */
    fun setTextAndIconValid(text: CharSequence, icon: Drawable?): Boolean {
        textView.text = text
        return super.setIconValid(icon) && text.isNotEmpty()
    }
}
