package base

import app.launcher.AppListAdapter2
import app.launcher.ListItemBase
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem

/** The header row over the rows of one scrollbar section (view type 8): shows the section's label. */
class SectionHeaderItem(launcher: AppComponent, val section: ListItem) : ListItemBase(launcher, 8, (9L shl 32) or (section.id and 0xFFFFFFFFL)) {

    /**
     * The stable id puts 9 in the high 32 bits over the section id's low 32 bits: section 5 gives
     * 0x9_0000_0005.
     */
    override val scrollbarState: ListItem get() = section

    override fun onBindViewHolderInternal(holder: AppListAdapter2.BaseViewHolder) {
        // Holders of other types are left unbound.
        if (holder is AppListAdapter2.HeaderViewHolder) holder.headerTextView.text = section.label
    }

    override fun hasSameStateAndPosition(other: ListItemBase): Boolean =
        other is SectionHeaderItem && section == other.section
}
