package app.launcher

import app.launcher.AppListAdapter2.BaseViewHolder
import dralalio.launcher.core.AppComponent

/**
 * The header row on top of a selection page: a title and, when given, a description under it (view type 27,
 * the headline tile; 8, the section header, without a description).
 */
class HeaderConfig(
    launcher: AppComponent,
    private val titleRes: Int,
    private val descriptionRes: Int = 0
) : ListItemBase(launcher, if (descriptionRes != 0) 27 else 8) {

    override val isPinned: Boolean get() = true

    override fun onBindViewHolderInternal(holder: BaseViewHolder) {
        if (holder is AppListAdapter2.HeaderViewHolder) holder.headerTextView.setText(titleRes)
        // A description resource of 0 means none, matching the view type chosen in the
        // constructor.
        if (holder is AppListAdapter2.HeadlineViewHolder && descriptionRes != 0) {
            holder.contentTextView.setText(descriptionRes)
        }
    }

    /**
     * Same title and description make two headers the same row, so the list keeps it as it is.
     */
    override fun hasSameStateAndPosition(other: ListItemBase): Boolean =
        other is HeaderConfig && titleRes == other.titleRes && descriptionRes == other.descriptionRes
}
