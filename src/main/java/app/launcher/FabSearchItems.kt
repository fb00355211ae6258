package app.launcher

import android.view.View
import app.launcher.AppListAdapter2.BaseViewHolder
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * The choice of what the search button does for [key] (its tap or its swipe up): the apps, one of which is picked.
 * The pick is stored under [key] as the item's key ("id/type"); [action] is the current choice, shown first.
 */
class FabSearchItems(component: AppComponent, private val key: String, private val action: String?) :
    BaseScreen(component, PageType.FAB_ACTION, emptyArray(), component.modelManager.fabState) {

    private inner class ChoiceRow(item: ItemInfo) : AppRow(launcher, 0, item) {
        override fun onClick(holder: BaseViewHolder, view: View) {
            // Stored as "id/type", e.g. id 12 and type 0 give "12/0", the same form matched
            // against action below.
            launcher.preferences.edit().putString(key, "${item.key.id}/${item.key.type}").apply()
            launcher.modelManager.forceNavigator()
        }
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Any key other than the swipe key gets the tap title.
        val title = if (key == "dralalio.launcher.key.FAB_SWIPE_ACTION") R.string.app_option_fab_swipe_up_action else R.string.app_option_fab_tap_action
        val apps = launcher.dataSource.widgetFeed.entries
        // Empty when action is null or matches no app; otherwise the current choice is listed
        // first.
        val chosen = apps.filter { action == "${it.key.id}/${it.key.type}" }
        // One slot more than the apps, for the title row.
        val rows = ArrayList<BlacklistEntry>(apps.size + 1)
        rows.add(AppListAdapter(launcher, title))
        (chosen + (apps - chosen.toSet())).forEach { rows.add(ChoiceRow(it)) }
        setItemsAndSections(rows)
    }
}
