package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * The settings page of the leisure apps (Features, "Leisure apps", pro only): games and social apps chosen
 * here are moved out of sight during focus times. The choice is kept in the leisure feed.
 */
class LeisureScreen(private val core: AppComponent) :
    BaseSettingsPage(core, PageType.LEISURE, core.feeds.leisureFeed.items, false) {

    /**
     * Replaces the whole feed, so apps left unselected drop out of it.
     */
    override fun applySelection(selected: List<AppEntry>) {
        core.feeds.leisureFeed.replaceItems(selected)
    }
}
