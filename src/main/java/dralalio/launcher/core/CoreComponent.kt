/*
 * Builds the launcher's shared services once from the component arguments and hands the same
 * instances to every caller. The init block creates them in dependency order, so shared pieces
 * such as the preferences, the activity hub and the user manager exist before the services that
 * take them. The component is also the coroutine scope for work tied to its lifetime. Observers
 * registered with addLifecycleObserver are told when it is done, and only then is the scope
 * cancelled and the database closed.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.LauncherApps

import app.launcher.ActivityEventHub
import app.launcher.AnalyticsUtils
import app.launcher.Analytics
import app.launcher.ClockSettings
import app.launcher.ConnectivityMonitor
import app.launcher.EventBus
import app.launcher.FavoritesLayout
import app.launcher.PermissionManager
import app.launcher.RatePrompt
import app.launcher.UserManager2

import dralalio.launcher.core.CoreConfig.ComponentArgs
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.savesystem.BooleanPreference
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.RemoteConfig
import dralalio.launcher.scrollbar.ScrollbarSections
import dralalio.launcher.util.WidgetSizeProvider

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Extends the done-callback contract itself, so a component can be registered as an observer of
 * another and be torn down with it.
 */
open class CoreComponent(args: ComponentArgs) : CoroutineScope, DoneCallback {
    private val scope: CoroutineScope
    @get:JvmName("contextProperty")
    val context: Context
    @get:JvmName("databaseProperty")
    val database: Database
    @get:JvmName("preferencesProperty")
    val preferences: SharedPreferences
    val saveManager: RemoteConfig
    val preferenceStore: BooleanPreference
    /**
     * One Json instance is shared through settings, so every reader gets the same tolerant
     * decoding rules.
     */
    private val dispatcher: Json
    @get:JvmName("settingsProperty")
    val settings: Json
        get() = dispatcher
    /**
     * Delegating to the main scope means coroutines launched on this component are cancelled
     * together when onDone calls cancel.
     */
    override val coroutineContext: CoroutineContext
        get() {
            return scope.coroutineContext
        }
    val eventBus: EventBus
    private val lifecycleObservers: MutableList<DoneCallback>
    val connectivity: ConnectivityMonitor
    val appConfig: ActivityEventHub
    private val billingClient: PermissionManager
    val permissionManager: PermissionManager
        get() = billingClient
    val analytics: Analytics
    val dialogManager: DialogManager
    val homeScreenManager: RatePrompt
    private val backupManager: AnalyticsUtils
    val backupManager2: AnalyticsUtils
        get() = backupManager
    val favoritesLayout: FavoritesLayout
    private val userManager2: UserManager2
    val analytics2: UserManager2
        get() = userManager2
    val iconManager: AdaptiveIconManager
    val controller: ClockSettings
    fun clockSettings(): ClockSettings = controller
    val scrollbarController: ScrollbarSections

    /**
     * Looked up on first read only and cached afterwards, so components that never use it do not
     * pay for the lookup.
     */
    val launcherApps: LauncherApps by lazy { context.getSystemService(LauncherApps::class.java) }

    /** The HTTP client of the stream, the icon uploads and the purchase verification. */
    val httpClient: OkHttpClient by lazy { OkHttpClient() }

    /** The size a widget is laid out at for its preview. */
    val widgetSizeProvider: WidgetSizeProvider by lazy { WidgetSizeProvider(context) }

    init {
        this.scope = MainScope()
        this.context = args.context
        this.database = args.database
        this.preferences = args.prefs
        this.saveManager = args.remoteConfig
        this.preferenceStore = BooleanPreference(preferences)
        // Unknown keys are skipped and relaxed syntax is accepted. Default values are written out.
        // A null or unknown value for a non-nullable field falls back to the field's default
        // instead of failing the decode.
        this.dispatcher = Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
            coerceInputValues = true
        }
        this.eventBus = EventBus()
        this.lifecycleObservers = ArrayList()
        this.connectivity = ConnectivityMonitor(context)
        this.appConfig = ActivityEventHub()
        // The activity hub is created on the line before, because this manager, the analytics and
        // the rate prompt all take it.
        this.billingClient = PermissionManager(context, appConfig)
        this.analytics = Analytics(appConfig.registry)
        this.dialogManager = DialogManager(context)
        this.homeScreenManager = RatePrompt(appConfig, context, preferences, saveManager)
        this.backupManager = AnalyticsUtils(context, preferences)
        this.favoritesLayout = FavoritesLayout(context, preferences)
        this.userManager2 = UserManager2.create(context)
        // Receives the same user manager created one line earlier, so icons and the users getter
        // share one instance.
        this.iconManager = AdaptiveIconManager(context, preferences, userManager2)
        // Gets this component while the init block is still running, so scrollbarController is not
        // yet assigned if it is read during this call.
        this.controller = ClockSettings(this)
        this.scrollbarController = ScrollbarSections(context)
    }

    /**
     * The order is fixed. Observers run first, while the scope and database are still usable.
     * Cancelling then stops launched coroutines, and the database is closed last.
     */
    override fun onDone() {
        // Observers are called in the order they were added.
        val iterator: MutableIterator<DoneCallback> = this.lifecycleObservers.iterator()
        while (iterator.hasNext()) {
            val next: DoneCallback = iterator.next()
            next.onDone()
        }
        this.cancel()
        this.database.close()
    }

    // The getter forms some callers use.
    fun getContext(): Context = context

    fun getDatabase(): Database = database

    fun getPreferences(): SharedPreferences = preferences

    /** The launcher's settings (the shortcut manager reads its shortcut ordering here). */
    fun getSettings(): LauncherPrefs = LauncherPrefs(preferences)

    /** The users (profiles) of the device. */
    fun getUsers(): UserManager2 = userManager2

    fun analytics(): Analytics = analytics

    /** The activity hub, as the shortcut manager reaches the shown activity. */
    fun getUi(): ActivityEventHub = appConfig

    /**
     * Observers cannot be removed, and one added twice gets onDone twice.
     */
    fun addLifecycleObserver(observer: DoneCallback) {
        lifecycleObservers.add(observer)
    }
}
