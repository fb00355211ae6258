package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * The holder of a tile with an icon and a label (home_tile_default and the tiles built like it).
 * [backgroundEnabled] puts the icon background of the icon shape behind the icon; [enabled] dims the tile when off;
 * [textActionId] makes the label clickable on its own.
 */
open class BaseIconPreference(
    launcher: AppComponent,
    clickListener: ItemInfo2?,
    view: View,
    bindClickListener: Boolean = true,
    backgroundEnabled: Boolean = true,
    enabled: Boolean = true,
    textActionId: Boolean = false
) : AppListAdapter2.BaseViewHolder(launcher, clickListener ?: ItemInfo2.NONE, view, bindClickListener && clickListener != null) {

    /**
     * Looked up once. A layout without these ids fails here, since findViewById's null can't go
     * into a non-null property.
     */
    val iconImageView: ImageView = view.findViewById(R.id.icon_image_view)

    val iconView: ImageView get() = iconImageView

    val textView: TextView = view.findViewById(R.id.header_text_view)

    val labelView: TextView get() = textView

    val label: TextView get() = textView

    /**
     * The label gets its own click only when textActionId is set and a listener was given.
     */
    init {
        if (backgroundEnabled) launcher.iconManager.applyBackground(iconImageView)
        view.isEnabled = enabled
        // A disabled tile is drawn at half opacity.
        view.alpha = if (enabled) 1f else 0.5f
        if (textActionId && clickListener != null) {
            clickListener.bindClickListener(this, textView)
        }
    }

    private var loadJob: kotlinx.coroutines.Job? = null

    /** The icon is being loaded by [job]: a load started for an earlier binding of the holder is cancelled. */
    fun setLoadJob(job: kotlinx.coroutines.Job?) {
        // Cancels the previous load unless it is the same job. Passing null cancels a running load
        // and clears it.
        loadJob?.takeIf { it !== job }?.cancel()
        loadJob = job
    }

    open fun setIcon(icon: Drawable?) {
        iconImageView.setImageDrawable(icon)
    }

    /** Sets the icon; false when there is none. */
    open fun setIconValid(icon: Drawable?): Boolean {
        setIcon(icon)
        return icon != null
    }

    /** Shows the title and icon of [item]. */
    open fun bindItem(item: ItemInfo) {
        textView.text = item.title
        setIcon(item.icon)
    }
}
