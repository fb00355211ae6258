/*
 * Tile that inflates the home_tile_search layout, unattached, for its BaseIconPreference base,
 * passing addMargin as textActionId.
 */
package app.launcher

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class SearchTile(
    context: AppComponent,
    info: ItemInfo2,
    parent: ViewGroup,
    addMargin: Boolean
) : BaseIconPreference(
    context, info, LayoutInflater.from(parent.context).inflate(R.layout.home_tile_search, parent, false),
    textActionId = addMargin
) {

    /**
     * The layout must provide this id, or initialization fails on the null lookup.
     */
    val secondaryTextView: TextView = itemView.findViewById(R.id.secondary_text_view)
}
