package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.AppComponent

/**
 * A home list row with a title and an icon, shown in an info tile.
 */
abstract class BaseRow(
    val core: AppComponent,
    viewType: Int,
    itemId: Long,
    val title: CharSequence,
    val icon: Drawable?
) : ListItemBase(core, viewType, itemId) {

    /** The kind of row, for the comparisons of the list */
    open fun getItemType(): Int = viewType

    override fun onBindViewHolderInternal(holder: AppListAdapter2.BaseViewHolder) {
        onBindHolder(holder)
    }

    /** Shows the title and the icon */
    open fun onBindHolder(holder: AppListAdapter2.BaseViewHolder) {
        if (holder is AppListAdapter2.InfoViewHolder) {
            holder.headerTextView.text = title
            holder.iconImageView.setImageDrawable(icon)
            // Without an icon, the frame is GONE rather than invisible, so the title takes its
            // space.
            holder.iconFrame.visibility = if (icon != null) View.VISIBLE else View.GONE
        }
    }

    /** The section of the home list the row is shown in */
    open fun getKind(): HomeSectionType = HomeSectionType.INFO

    /**
     * Rows with equal base ids still differ when their item types differ.
     */
    override fun hasSameId(other: ListItemBase): Boolean =
        super.hasSameId(other) && other is BaseRow && getItemType() == other.getItemType()
}
