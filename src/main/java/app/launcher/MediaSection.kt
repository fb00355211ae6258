package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * The settings page of the music apps (Features, "Music"): the apps chosen here are suggested on the home
 * screen while headphones are connected. The choice is the media feed, the same the app details' music switch
 * changes.
 */
class MediaSection(private val core: AppComponent) :
    BaseSettingsPage(core, PageType.MEDIA, core.feeds.recentFeed.items, false) {

    /**
     * Replaces the whole feed: apps left unselected drop out of it.
     */
    override fun applySelection(selected: List<AppEntry>) {
        core.feeds.recentFeed.replaceItems(selected)
    }
}
