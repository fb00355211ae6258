package app.launcher

import dralalio.launcher.core.AppComponent

/** The screen before any other is shown: it has no rows and is never attached. */
class EmptySectionsAdapter(component: AppComponent) :
    AbstractLauncherItem(component, PageType.HOME, emptyArray(), null) {

    /**
     * Never allowed, so this screen is never navigated to or attached.
     */
    override fun isAllowed(): Boolean = false
}

/** The screen the search button opens is the list of all apps. */
typealias FabController = AllAppsScreen
