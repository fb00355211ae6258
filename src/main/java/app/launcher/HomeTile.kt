/*
 * View holder for a launcher tile that finds its icon and header views in the root view and, when
 * applyIconSize is set, passes the icon view to prefs once at construction. It tracks at most one
 * coroutine Job that is loading the icon. Showing a drawable directly cancels that job, and
 * registering a new job cancels the old one.
 */
package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.prefs
import kotlinx.coroutines.Job

open class HomeTile(component: AppComponent, actionListener: ItemActionListener, root: View, enableDrag: Boolean = true, applyIconSize: Boolean = true) : AppListAdapter2.BaseViewHolder(component, actionListener, root, enableDrag) {

    val iconImageView = root.findViewById<ImageView>(R.id.icon_image_view)
    val headerTextView = root.findViewById<TextView>(R.id.header_text_view)

    /**
     * Set only through setPendingJob and cleared by the two icon setters, so no more than one load
     * job is ever referenced here.
     */
    private var pendingJob: Job? = null

    init {
        if (applyIconSize) {
            component.context.prefs(iconImageView)
        }
    }

    /**
     * Cancels any running load first, so a slower load cannot later overwrite this drawable.
     * Returns false for null, which tells the caller the icon still has to be loaded.
     */
    fun setIconDrawable(drawable: Drawable?): Boolean {
        pendingJob?.run {
            cancel()
            pendingJob = null
        }
        iconImageView.setImageDrawable(drawable)
        return drawable != null
    }

    /**
     * Drops the job reference without cancelling it, unlike setIconDrawable.
     */
    fun replaceIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        pendingJob = null
    }

    fun setPendingJob(job: Job?) {
        // Cancels the previous job before replacing it, so two loads never race for the same tile.
        pendingJob?.cancel()
        pendingJob = job
    }

    // The names the rows call these by.
    val titleView: TextView
        get() = headerTextView

    /** Shows [drawable] when it is loaded already; false when the icon still has to be loaded. */
    fun applyCachedIcon(drawable: Drawable?): Boolean = setIconDrawable(drawable)

    fun setIcon(drawable: Drawable?) = replaceIcon(drawable)

    fun setLoadJob(job: Job?) = setPendingJob(job)

    override fun toString(): String {
        return "DBTzwh6UfvUofmINboZ7amyu(${headerTextView.text})"
    }
}
