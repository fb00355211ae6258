package dralalio.launcher.core

import android.app.Application
import app.launcher.AbstractLauncherItem
import app.launcher.AppRowFactory
import app.launcher.ScreenAttacher
import app.launcher.ScreenWatcher
import app.launcher.ActivityEventHub
import app.launcher.AppDataSource
import app.launcher.AtAGlanceController
import app.launcher.HsiListOptions
import app.launcher.ConnectivityMonitor
import app.launcher.EventBus
import app.launcher.CalendarManager
import app.launcher.FabController
import app.launcher.Feeds
import app.launcher.HomeScreenPresenter
import app.launcher.NotificationCache
import app.launcher.ProfileStore
import app.launcher.ThemingManager
import app.launcher.WorkspaceModel
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.icon.IconPackChooser
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.scrollbar.ScrollbarPresenter
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.util.AppOptions
import dralalio.launcher.widget.WidgetManager
import weather.WeatherManager

/**
 * The whole component graph of the launcher: [CoreComponent] (storage, preferences, activity hub),
 * [FullCoreComponent] (notifications, purchases, fonts, theming), [ServiceLocator] (apps, shortcuts,
 * Sesame) and the home screen's models declared here. Built once by [BootManager]; reached through
 * [LauncherApplication.getComponent].
 */
class AppComponent(args: CoreConfig.ComponentArgs) : ServiceLocator(args) {

    /**
     * Built eagerly with the component, from the launcherApps of the base classes.
     */
    val appLauncher = AppLauncher(launcherApps)

    /**
     * Eager: unlike the lazy members, it exists as soon as the component does.
     */
    val settingsNavigator = SettingsNavigator(appConfig)

    /** The status bar requests of the home activity (scrolling, system UI). */
    val statusBar = StatusBarHost(appConfig)

    /** The status bar requests, as the shortcut picker posts them. */
    val statusBarController: StatusBarHost get() = statusBar

    /** The apps' shortcut configuration activities (the "Add shortcut" page). */
    /** The apps installed lately, and the queries searched for: the search page's. */
    val recents by lazy { app.launcher.RecentInstalls(this) }

    /**
     * Lazy, so the preferences are read only on the first search.
     */
    val searchHistory by lazy { app.launcher.SearchHistory(preferences) }

    /** The item model, as the search page reads the items of its recent apps. */
    val homeScreen: app.launcher.WorkspaceModel get() = shareModel

    /** The system shortcuts, which load the icons of pinned shortcuts. */
    val shortcutIconCache: app.launcher.ShortcutCallback get() = preferenceStore2

    /**
     * The other names below each return the same object as their target. A rename of the target
     * moves all of them.
     */
    val shortcutLabelInfo by lazy { dralalio.launcher.shortcut.ShortcutConfigActivities(this) }

    /** The launcher's items as the screens read them (search, lists). */
    val dataSource: AppDataSource by lazy { AppDataSource(this) }

    /** The screens and rows attached to the home screen now. */
    val registry: MutableSet<AbstractLauncherItem> = LinkedHashSet()

    /** Attaches the screens the home model registers (registry and layout changes). */
    val themeHelper: ScreenAttacher by lazy { ScreenAttacher(this) }

    /** Builds the rows of apps again (a package changed). */
    val appRowFactory: AppRowFactory by lazy { AppRowFactory() }

    /** Follows the screen changes of the home model: the scrollbar reads the new screen. */
    val navigationHelper: ScreenWatcher by lazy { ScreenWatcher(this) }

    /** Labels of items of other users, badged (work profile). */
    val labels = Labels(analytics2)

    /** The network state: fetches wait while there is no connection. */
    val networkState: ConnectivityMonitor
        get() = connectivity

    /**
     * Java callers call this eventBus(), not getEventBus().
     */
    @JvmName("eventBus")
    fun getEventBus(): EventBus = eventBus

    /**
     * Read from the context on every access, so it follows the current configuration.
     */
    val resources: android.content.res.Resources
        get() = context.resources

    /** What the boot keeps between starts; BootManager and the first start dialog read it by these names. */
    val bootPrefs = BootPreferences(preferences)

    /**
     * userData, cachedSettings and updateState are all the one bootPrefs instance.
     */
    val userData: BootPreferences
        get() = bootPrefs

    val cachedSettings: BootPreferences
        get() = bootPrefs

    val updateState: BootPreferences
        get() = bootPrefs

    /** The home screen's model: its screens, pages and the FAB. */
    val modelManager: ProfileStore by lazy { ProfileStore(this) }

    /** The Tasker / Locale plug-in: the contextual profiles' edits. */
    val taskerIntegration: app.launcher.TaskerIntegration by lazy { app.launcher.TaskerIntegration(this) }

    /** The item feeds (favorites, media, most used, hidden ...). */
    internal val feeds: Feeds by lazy { Feeds(this) }

    /** The home model as the home activity and the scrollbar drive it (one object with [modelManager]). */
    val homeScreenPresenter: HomeScreenPresenter
        get() = modelManager

    /** The search button's page; the home model is set up first when the home activity binds its views before. */
    val homeFabController: FabController
        get() = modelManager.also { it.start(this) }.fabController

    /**
     * Building it reads homeFabController, and that getter calls modelManager.start on every read,
     * so start must tolerate repeated calls.
     */
    val scrollBar: ScrollbarPresenter by lazy { ScrollbarPresenter(this, homeScreenPresenter, homeFabController) }

    /** The notification dialogs and the quick reply of the home screen. */
    val toolbarController: NotificationCache by lazy { NotificationCache(this) }

    /**
     * One router for the component's whole life; getActionRouter always returns this instance.
     */
    private val actionRouter = dralalio.launcher.notification.NotificationActionRouter()

    fun getActionRouter(): dralalio.launcher.notification.NotificationActionRouter = actionRouter

    /**
     * Lazy, like the members below: each is built on first access, once, under the lazy lock.
     */
    val weather: WeatherManager by lazy { WeatherManager(this) }

    val calendarManager: CalendarManager by lazy { CalendarManager(this) }

    /**
     * widgetFactory and widgetController return this same WidgetManager.
     */
    val widgetHost: WidgetManager by lazy { WidgetManager.create(this) }

    /** The widget host under the names the widget dialogs and the resize dialog use. */
    val widgetFactory: WidgetManager
        get() = widgetHost

    val widgetController: WidgetManager
        get() = widgetHost

    /** The home model as the resize dialog reads it (the page shown, the home page). */
    val dragController: ProfileStore
        get() = modelManager

    /** The options dialog of an item. */
    val appOptions = AppOptions(this)

    /** The launcher's items (apps, shortcuts, widgets). */
    val appModel: WorkspaceModel
        get() = shareModel

    /** The first start's item lists (favorites, most used, hidden). */
    internal val itemManager: Feeds
        get() = feeds

    /** The home model, as the first start opens it. */
    val appDrawer: ProfileStore
        get() = modelManager

    /**
     * Same ProfileStore as modelManager. The many alias names give no separate state.
     */
    val screenManager: ProfileStore
        get() = modelManager

    /** The dialogs of the home activity: the first start dialog registers itself there. */
    val systemState: DialogManager
        get() = dialogManager

    /** The icon packs: the chooser of the settings and of an item's icon; drops a pack that is gone or no longer paid. */
    internal val iconPackLoader: IconPackChooser by lazy { IconPackChooser(this) }
    /** The list's loading indicator, set while a page loads its rows. */
    val hsiListOptions: HsiListOptions by lazy { HsiListOptions(appConfig.isBusy) }

    /** The at-a-glance tile's cards: weather, battery and the next calendar event. */
    val atAGlanceController: AtAGlanceController by lazy { AtAGlanceController(this) }

    // Names callers use for members of the base classes.

    /** The purchase state, read by the home activity for the pro-only options. */
    val featureFlags: PurchaseModel
        get() = purchaseManager

    /** The home model as the settings reach it: opens the settings, shows a screen picked there. */
    val settingsModel: ProfileStore
        get() = modelManager

    /** The theme of the home activity. */
    val purchaseState: ThemingManager
        get() = lifecycleHelper

    /** The requests posted to the home activity (status bar actions, recreation, animation switch). */
    val launcherComponent: ActivityEventHub
        get() = appConfig

    /**
     * Function form of launcherComponent for callers that use call syntax; same object.
     */
    fun activities(): ActivityEventHub = appConfig

    /** The activity hub, as the list rows reach the shown activity. */
    val appEnvironment: ActivityEventHub
        get() = appConfig

    /** The theme of the launcher's activities. */
    val themeProvider: ThemingManager
        get() = lifecycleHelper

    /**
     * Same ThemingManager as the themeProvider property.
     */
    fun themeProvider(): ThemingManager = lifecycleHelper

    /** The home model as the home activity resumes (rows refreshed) and pauses (listener dropped) it. */
    val overlayStore: ProfileStore
        get() = modelManager

    /** The app drawer's search (Sesame when it is on). */
    val drawerController: SesameIntegration
        get() = sesameManager

    /**
     * Same SesameIntegration as the drawerController property.
     */
    fun drawerController(): SesameIntegration = sesameManager

    /**
     * Runs after every eager property above. The attach is skipped when the application context is
     * not an Application.
     */
    init {
        (context.applicationContext as? Application)?.let { appConfig.attach(it) }
    }
}
