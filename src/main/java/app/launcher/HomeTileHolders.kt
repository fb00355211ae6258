package app.launcher

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Job

/** Inflates [resource] into [parent] without attaching it: the form the tile holders call. */
fun inflateView(parent: ViewGroup, resource: Int): View = parent.inflateView(resource)

/** A row with a check box (view types 10 and 11) updates only its check state on payload 1. */
interface CheckableItem {
    fun updateCheckedState(holder: AppListAdapter2.CheckableViewHolder)
}

/** A row that binds itself again on payload 2. */
interface RebindableItem {
    fun bind(holder: AppListAdapter2.BaseViewHolder)
}

/** The adapter's click wiring in the form the at-a-glance tile (view type 2) takes. */
fun ItemInfo2.tileHandler(): TileInteractionHandler = object : TileInteractionHandler, ItemInfo2 by this {
    // The cast holds only for the adapter's BaseViewHolder; any other holder throws
    // ClassCastException.
    override fun attachClickListener(holder: ItemAdapter.Holder, view: View) =
        bindClickListener(holder as AppListAdapter2.BaseViewHolder, view)

    override fun attachLongClickListener(holder: ItemAdapter.Holder, view: View) =
        bindLongClickListener(holder as AppListAdapter2.BaseViewHolder, view)
}

/** The watermark tile at the end of the home list (view type 2). */
class WatermarkTile(
    launcher: AppComponent,
    clickListener: ItemInfo2,
    parent: ViewGroup
) : BaseIconPreference(launcher, clickListener, inflateView(parent, R.layout.home_tile_default), backgroundEnabled = false)

/** A tile of a shortcut of an app in the shortcut preview (view type 25). */
class ShortcutPreviewTile(
    launcher: AppComponent,
    clickListener: ItemInfo2,
    parent: ViewGroup
) : BaseIconPreference(launcher, clickListener, inflateView(parent, R.layout.home_tile_default))

/**
 * The tile of a playing media session (view type 6): artwork, title and artist, and the previous / play / next
 * buttons. No layout file exists for it, so it is built here.
 */
class MediaHsiViewHolder private constructor(
    launcher: AppComponent,
    clickListener: ItemInfo2,
    root: LinearLayout
) : AppListAdapter2.BaseViewHolder(launcher, clickListener, root) {

    /**
     * parent supplies only the context; the row is not attached to it.
     */
    constructor(launcher: AppComponent, clickListener: ItemInfo2, parent: ViewGroup) :
        this(launcher, clickListener, LinearLayout(parent.context))

    private val density = root.resources.displayMetrics.density

    val iconView: ImageView = ImageView(root.context).apply { id = R.id.icon_image_view }

    val headline: TextView = TextView(root.context).apply { id = R.id.header_text_view; maxLines = 1 }

    val body: TextView = TextView(root.context).apply { maxLines = 1 }

    private val previousButton = button(R.id.action_skip_prev, android.R.drawable.ic_media_previous)

    /** The play / pause button. */
    val artworkView: ImageButton = button(R.id.action_play, android.R.drawable.ic_media_play)

    private val nextButton = button(R.id.action_skip_next, android.R.drawable.ic_media_next)

    /** The play button's icons while playing (pause) and while paused (play). */
    val pause: Drawable? = itemView.context.getDrawable(android.R.drawable.ic_media_pause)

    val play: Drawable? = itemView.context.getDrawable(android.R.drawable.ic_media_play)

    private var artworkJob: Job? = null

    init {
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = Gravity.CENTER_VERTICAL
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // 8 dp in pixels: 16 px at density 2.0.
        val padding = (8 * density).toInt()
        root.setPadding(padding, padding, padding, padding)
        // A 40 dp icon: 80 px at density 2.0.
        val iconSize = (40 * density).toInt()
        root.addView(iconView, LinearLayout.LayoutParams(iconSize, iconSize))
        val texts = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            setPaddingRelative(padding, 0, padding, 0)
            addView(headline)
            addView(body)
        }
        // Width 0 with weight 1: the texts take the room the icon and the three buttons leave.
        root.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(previousButton)
        root.addView(artworkView)
        root.addView(nextButton)
        // All three buttons share the adapter's click listener and are told apart by their view
        // ids.
        clickListener.bindClickListener(this, previousButton)
        clickListener.bindClickListener(this, artworkView)
        clickListener.bindClickListener(this, nextButton)
    }

    private fun button(viewId: Int, iconRes: Int): ImageButton = ImageButton(itemView.context).apply {
        id = viewId
        setImageResource(iconRes)
        // No background, so only the icon shows, without the default button frame.
        background = null
    }

    /** Shows the app's icon (no artwork to load). */
    fun showIcon(icon: Drawable) {
        // A pending artwork load is cancelled first, or it could later draw over the icon.
        artworkJob?.cancel()
        artworkJob = null
        iconView.setImageDrawable(icon)
    }

    /** Shows the artwork once it has been loaded. */
    fun showArtwork(artwork: Drawable) {
        iconView.setImageDrawable(artwork)
    }

    /** The loading of the artwork for this holder; a new bind cancels the old one. */
    fun setArtworkJob(job: Job?) {
        // Setting the same job again does not cancel it; a different job, or null, cancels the old
        // one.
        if (artworkJob !== job) artworkJob?.cancel()
        artworkJob = job
    }
}
