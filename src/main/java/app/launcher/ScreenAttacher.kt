package app.launcher

import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationActionItem

/** Attaches a screen the home model registers: it joins the registry and hears the layout changes. */
class ScreenAttacher(private val component: AppComponent) {

    fun attach(screen: AbstractLauncherItem) {
        component.registry.add(screen)
        component.favoritesLayout.addListener(screen, false)
    }
}

/**
 * Builds the row of an app again, for an app whose package or notifications changed (its info is read anew when
 * bound): with notification dots on, an app with a notification to show gets a row with that notification under it.
 */
class AppRowFactory {

    fun createBlacklistEntry(host: AppComponent, row: AppRow): BlacklistEntry {
        // A notification row is unwrapped to its plain row; any other row is rebuilt as a fresh
        // AppRow of the same view type and item.
        val plain = if (row is NotificationActionItem) row.getRow() else AppRow(host, row.viewType, row.item)
        val notifications = host.notificationController
        // With dots off no tracker is looked up, and the plain row is returned.
        val latest = if (notifications.isDotsEnabled) notifications.findTracker(row.getInfo().packageUser)?.selected else null
        return if (latest != null && latest.showsDot()) NotificationActionItem(host, plain, latest) else plain
    }
}

/**
 * Follows the screen changes of the home model: the scrollbar reads the sections of the new screen, and is shown
 * or not for it (the hidden alphabet only hides it on the home page).
 */
class ScreenWatcher(private val component: AppComponent) {

    fun watch() {
        // Reads the sections of the current screen first, then shows or hides the scrollbar for
        // it.
        component.scrollBar.onItemInfo(component.modelManager.currentScreen)
        component.scrollBar.updateVisibility()
    }
}
