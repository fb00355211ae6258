package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * One result of the search screen: an item (app, shortcut, Sesame result ...) shown as a search tile
 * (view type 22), highlighted as the result the enter key opens, as a recent or as a hidden item.
 */
open class ResultItem(
    host: AppComponent,
    val info: ItemInfo,
    val highlightType: HighlightState
) : ListItemBase(host, 22) {

    /** The component the result opens its item with. */
    val serviceLocator: AppComponent = host

    /** Opens the result's item. */
    override fun onClick(holder: BaseViewHolder, view: View) {
        info.onOpen(serviceLocator, view, this, null)
    }

    override fun onBindViewHolderInternal(holder: BaseViewHolder) {
        val tile = holder as SearchTile
        tile.labelView.text = info.displayName
        // Activated only for the result the enter key opens.
        tile.itemView.isActivated = highlightType == HighlightState.SE_HI_OPEN_HOTKEY
        if (highlightType == HighlightState.SE_HI_HIDDEN) {
            tile.secondaryTextView.setText(R.string.category_blacklist)
            tile.secondaryTextView.visibility = View.VISIBLE
        } else {
            // Tiles are reused, so the hidden label must be hidden again for every other
            // highlight.
            tile.secondaryTextView.visibility = View.GONE
        }
    }

    override fun hasSameId(other: ListItemBase): Boolean = other is ResultItem && other.info == info

    /**
     * Highlight counts here but not in hasSameId, so a highlight change keeps the row's identity.
     */
    override fun hasSameStateAndPosition(other: ListItemBase): Boolean =
        other is ResultItem && other.info == info && other.highlightType == highlightType
}
