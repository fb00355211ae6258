/*
 * Defines a clickable list row whose Choice and ShortcutResolver come from the first and second
 * halves of its host's parent pair. When no explicit value is passed, the title, label and icon
 * are loaded from resource ids through the host's context. A click runs the base handling, then
 * the callback, then logs the choice and action to analytics. Binding shows the label in the
 * action text view of an InfoViewHolder.
 */
package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * Row with an action label that runs the given callback when clicked.
 */
class ActionRow(
        host: ItemHost,
        titleRes: Int = 0,
        title: CharSequence = if (titleRes != 0) host.context.getString(titleRes) else "",
        labelRes: Int = R.string.button_okay,
        private val label: CharSequence = host.context.getString(labelRes),
        iconRes: Int = 0,
        icon: Drawable? =
                if (iconRes != 0) DrawableLoader.load(host.context, iconRes) else null,
        private val sectionKind: HomeSectionType = HomeSectionType.INFO,
        private val onClick: (ActionRow, View) -> Unit

) :
        BaseRow(host.core, 3, ItemDefaults.labelFor(host.parent.first), title, icon), HsiClickHandler {

    val action: ShortcutResolver = host.parent.second
    val choice: Choice = host.parent.first

    /** The component: the scope the row's actions run in */
    val scope: AppComponent get() = core

    class ItemHost(val core: AppComponent, val parent: PairHolder) {
        val context: Context get() = core.context
    }

    /**
     * The steps run in a fixed order, so if the callback throws, the analytics log is skipped.
     */
    override fun onClick(holder: AppListAdapter2.BaseViewHolder, view: View) {
        super.onClick(holder, view)
        onClick.invoke(this, view)
        core.analytics.logChoice(choice, action)
    }
    override fun getItemType(): Int = choice.ordinal

    /**
     * Equality depends only on choice, which matches hashCode and getItemType both using
     * choice.ordinal.
     */
    override fun equals(other: Any?) = other is ActionRow && other.choice == choice
    override fun hashCode() = choice.ordinal

    override fun onBindHolder(holder: AppListAdapter2.BaseViewHolder) {
        super.onBindHolder(holder)

        when (holder) {
            is AppListAdapter2.InfoViewHolder -> {
                holder.actionTextView.visibility = View.VISIBLE
                holder.actionTextView.text = label
            }
            else -> {
                // Any holder other than InfoViewHolder makes require throw
                // IllegalArgumentException.
                require(false) {
                    "Failed requirement for ${holder}"
                }
            }
        }
    }

    override fun getKind(): HomeSectionType = sectionKind
    override fun toString() = "BAnswzWOWg{JAnswymkY=$choice}"
}
