package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/** The card at the end of the search results that asks for a rating of the launcher (a text-only tile). */
class RateAppCard(
    private val component: AppComponent,
    private val screen: SearchScreen
) : ListItemBase(component, 14) {

    override fun onItemClick(holder: BaseViewHolder, view: View) {
        // force is set because the user asked for the rating here.
        component.homeScreenManager.showRatePrompt(force = true)
    }

    override fun onBindViewHolderInternal(holder: BaseViewHolder) {
        (holder as AppListAdapter2.HeaderViewHolder).headerTextView.setText(R.string.pref_rate)
    }

    /**
     * Any two rate cards count as the same item, so the list updates the card instead of replacing
     * it.
     */
    override fun hasSameId(other: ListItemBase): Boolean = other is RateAppCard

    /**
     * The contents count as changed only when the card belongs to a different screen.
     */
    override fun hasSameStateAndPosition(other: ListItemBase): Boolean = other is RateAppCard && other.screen == screen
}
