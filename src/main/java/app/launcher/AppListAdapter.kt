package app.launcher

import app.launcher.AppListAdapter2.BaseViewHolder
import dralalio.launcher.core.AppComponent

/** The header row of a list of apps: a title over the list. */
typealias ScreenItem = AppListAdapter

/** The header row on top of an app list (view type 8, a section header); [header] is its title. */
open class AppListAdapter(
    launcher: AppComponent,
    val header: Any?
) : ListItemBase(launcher, 8) {

    /**
     * Resolved on each read: an Int is taken as a string resource id, and null gives an empty
     * title.
     */
    val title: CharSequence
        get() = when (header) {
            is CharSequence -> header
            is Int -> context.getString(header)
            null -> ""
            else -> header.toString()
        }

    override val isPinned: Boolean get() = true

    override fun onBindViewHolderInternal(holder: BaseViewHolder) {
        if (holder is AppListAdapter2.HeaderViewHolder) holder.headerTextView.text = title
    }

    /**
     * A changed title makes the header count as changed, so it is bound again.
     */
    override fun hasSameStateAndPosition(other: ListItemBase): Boolean =
        super.hasSameStateAndPosition(other) && other is AppListAdapter && title == other.title
}
