package app.launcher

import dralalio.launcher.core.AppComponent

/** Attaches a screen the home model registers: it joins the registry and hears the layout changes. */
class ScreenAttacher(private val component: AppComponent) {

    fun attach(screen: AbstractLauncherItem) {
        component.registry.add(screen)
        component.favoritesLayout.addListener(screen, false)
    }
}

/** Builds the row of an app again, for an app whose package changed (its info is read anew when bound). */
class AppRowFactory {

    fun createBlacklistEntry(host: AppComponent, row: AppRow): BlacklistEntry = AppRow(host, row.viewType, row.item)
}

/** Follows the screen changes of the home model: the scrollbar reads the sections of the new screen. */
class ScreenWatcher(private val component: AppComponent) {

    fun watch() {
        component.scrollBar.onItemInfo(component.modelManager.currentScreen)
    }
}
