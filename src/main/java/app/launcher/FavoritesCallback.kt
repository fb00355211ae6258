package app.launcher

import dralalio.launcher.core.SystemStateTracker

/** Told when the first-start app list is read and when favorites were added from their page. */
interface FavoritesCallback {

    /** Favorites were added on the "add favorites" page. */
    fun onAdded() {}

    /** The installed apps were read (first start), with the system state they were read in. */
    fun onAppsLoaded(apps: List<ItemInfo>, tracker: SystemStateTracker) {}
}
