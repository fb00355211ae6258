package app.launcher

import app.launcher.AppListAdapter2.BaseViewHolder
import dralalio.launcher.core.AppComponent

/**
 * A contextual suggestion on the home page (the music app while headphones are connected): the row of the
 * suggested app [item], at [index] of the section [sectionType], with the section's small icon [iconRes] after
 * its label. Its own view type (7) keeps that icon off the holders of the other app rows.
 */
class ContextualItemHolder(
    component: AppComponent,
    sectionType: HomeSectionType,
    index: Int,
    private val iconRes: Int,
    item: ItemInfo,
) : AppHsi(component, 7, sectionType, index, item) {

    override fun onBindViewHolderInternal(holder: BaseViewHolder) {
        super.onBindViewHolderInternal(holder)
        // Only icon-preference holders carry the text view; other holders bind as a plain app row.
        if (holder is BaseIconPreference) {
            // The end slot puts the icon after the label in left-to-right text and before it in
            // right-to-left text.
            holder.textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconRes, 0)
        }
    }
}
