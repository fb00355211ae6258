/*
 * A home-section row that shows one resizable widget cell below a top padding made of the widget
 * padding dimension plus a constructor-given extra. Binding applies that padding and passes the
 * cell to a WidgetViewHolder, and two rows compare as unchanged only when cell and padding both
 * match.
 */
package dralalio.launcher.widget

import app.launcher.AppListAdapter2
import app.launcher.AppRow
import app.launcher.HomeSectionType
import app.launcher.HsiClickHandler
import app.launcher.ListItemBase
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem

class WidgetPreviewHsi(
    launcher: AppComponent,
    override val cell: ResizableWidgetCell,
    extraPadding: Int
) : AppRow(launcher, 18, cell, 25769803779L, ListItem.getInstance()), HsiClickHandler {
    override var horizontalOffset: Int = 0
        private set

    override var verticalOffset: Int = 0
        private set

    override val sectionType: HomeSectionType = HomeSectionType.WIDGET

    override val isSelectable: Boolean = true

    /**
     * Fixed at construction, e.g. a 16 px dimension with extraPadding 8 gives 24.
     */
    private val paddingTop = context.resources.getDimensionPixelOffset(R.dimen.widget_padding) + extraPadding

    public override fun bindViewHolder(holder: AppListAdapter2.BaseViewHolder) {
        // Padding is reset only when it differs, and left, right and bottom are kept.
        if (holder.itemView.paddingTop != paddingTop) {
            holder.itemView.setPadding(holder.itemView.paddingLeft, paddingTop, holder.itemView.paddingRight, holder.itemView.paddingBottom)
        }
        holder as WidgetViewHolder
        holder.setWidget(cell)
    }

    override fun toString(): String {
        return "Gg7uyxipW8cG(Og7uyxipWuAqdn0KbZ4=$cell)"
    }

    override fun hasSameStateAndPosition(item: ListItemBase): Boolean {
        if (!super.hasSameStateAndPosition(item)) return false
        if (this === item) return true
        // An item of another type reaching this point throws IllegalArgumentException.
        require(item is WidgetPreviewHsi)
        return cell == item.cell && paddingTop == item.paddingTop
    }
}
