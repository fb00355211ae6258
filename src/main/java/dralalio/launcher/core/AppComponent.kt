package dralalio.launcher.core

import android.app.Application
import android.content.pm.LauncherApps
import app.launcher.ActivityEventHub
import app.launcher.CalendarManager
import app.launcher.FabController
import app.launcher.FavoritesLayout
import app.launcher.FeedManager
import app.launcher.HomeScreenPresenter
import app.launcher.NotificationCache
import app.launcher.ProfileStore
import app.launcher.ThemingManager
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.scrollbar.ScrollbarPresenter
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.widget.WidgetManager
import okhttp3.OkHttpClient
import weather.WeatherManager

/**
 * The whole component graph of the launcher: [CoreComponent] (storage, preferences, activity hub),
 * [FullCoreComponent] (notifications, purchases, fonts, theming), [ServiceLocator] (apps, shortcuts,
 * Sesame) and the home screen's models declared here. Built once by [BootManager]; reached through
 * [LauncherApplication.getComponent].
 */
class AppComponent(args: CoreConfig.ComponentArgs) : ServiceLocator(args) {

    val launcherApps: LauncherApps = context.getSystemService(LauncherApps::class.java)

    /** The HTTP client of the stream, the icon uploads and the purchase verification. */
    val httpClient: OkHttpClient = OkHttpClient()

    val appLauncher = AppLauncher(launcherApps)

    val settingsNavigator = SettingsNavigator(appConfig)

    /** What the boot keeps between starts; BootManager and the first start dialog read it by these names. */
    val bootPrefs = BootPreferences(preferences)

    val userData: BootPreferences
        get() = bootPrefs

    val cachedSettings: BootPreferences
        get() = bootPrefs

    val updateState: BootPreferences
        get() = bootPrefs

    /** The home screen's model: its screens, pages and the FAB. */
    val modelManager: ProfileStore by lazy { ProfileStore(this) }

    /** The item feeds (favorites, recent, suggested, hidden ...). */
    val feeds: FeedManager by lazy { FeedManager(this) }

    val homeScreenPresenter: HomeScreenPresenter by lazy { HomeScreenPresenter(this) }

    val homeFabController: FabController
        get() = modelManager.fabController

    val scrollBar: ScrollbarPresenter by lazy { ScrollbarPresenter(this, homeScreenPresenter, homeFabController) }

    /** The notification dialogs and the quick reply of the home screen. */
    val toolbarController: NotificationCache by lazy { NotificationCache(this) }

    val weather: WeatherManager by lazy { WeatherManager(this) }

    val calendarManager: CalendarManager by lazy { CalendarManager(this) }

    val widgetHost: WidgetManager by lazy { WidgetManager.create(this) }

    // Names callers use for members of the base classes.

    /** The layout sizes of the home screen (insets, cell size). */
    val layoutCalculator: FavoritesLayout
        get() = favoritesLayout

    /** The purchase state, read by the home activity for the pro-only options. */
    val featureFlags: PurchaseModel
        get() = purchaseManager

    val purchaseModel: PurchaseModel
        get() = purchaseManager

    /** The theme of the home activity. */
    val purchaseState: ThemingManager
        get() = lifecycleHelper

    /** The requests posted to the home activity (status bar actions, recreation, animation switch). */
    val launcherComponent: ActivityEventHub
        get() = appConfig

    fun activities(): ActivityEventHub = appConfig

    /** Whether the home screen is locked (lock screen action). */
    val homeState: LockScreenManager
        get() = lockScreen

    /** The notification store the home activity listens to while it is shown. */
    val overlayStore: NotificationManager
        get() = notificationController

    /** The app drawer's search (Sesame when it is on). */
    val drawerController: SesameIntegration
        get() = sesameManager

    fun drawerController(): SesameIntegration = sesameManager

    init {
        (context.applicationContext as? Application)?.let { appConfig.attach(it) }
    }
}
