/*
 * Starts the launcher's boot. On construction it begins three concurrent IO loads: the remote
 * config, the shared preferences and a pre-queried database. finishOnMainThread then blocks until
 * all three finish and builds an AppComponent from them. After that it applies any forced locale,
 * runs wallpaper and notification setup, and runs preference migrations keyed on a stored version
 * code. Finally it branches on the stored boot state. Migration edits go through one editor that
 * is applied at the end, after which a VersionUpgradeTask is launched on the component.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import app.launcher.AttributeUtils
import app.launcher.DialogOwner
import app.launcher.FeatureFlags
import app.launcher.ReinitItemInfoTask
import app.launcher.ReinitItemInfoTask.ReinitType
import dralalio.launcher.core.CoreConfig.ComponentArgs
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.savesystem.RemoteConfig
import dralalio.launcher.util.SdkVersionFlags
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Acts as its own CoroutineScope by handing back the MainScope's context, so the async calls made
 * during construction are tied to that scope.
 */
class BootManager(context: Context) : CoroutineScope {
    private val scope = MainScope()

    /**
     * Keeps the Application itself, or else the context's application context, rather than
     * whatever narrower context was passed in.
     */
    private val appContext: Context = (context as? Application) ?: context.applicationContext
    /**
     * Property initializers run in declaration order, so scope must stay above this line;
     * otherwise the async calls would read coroutineContext from an uninitialized scope.
     */
    internal val pendingConfig = createPendingConfig(appContext)

    companion object {
        // Returns 0 when the key was never written, and checkBootState accepts only 0 or 1.
        fun getBootState(preferences: SharedPreferences): Int =
            preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0)
    }

    /**
     * Each block runs when fromVersion is below its threshold, so an old install runs every later
     * step in sequence. For example, fromVersion 300 skips everything up to the below-290 block
     * and runs all blocks from below-340 onward.
     */
    private fun migrate(component: AppComponent, fromVersion: Int, toVersion: Int) {
        val preferences = component.preferences
        val editor = preferences.edit()
        if (fromVersion <= 119) {
            editor.remove("dralalio.launcher.key.HIGH_USAGE_COUNT")
        }
        if (fromVersion <= 120) {
            component.widgetHost.clearLegacyState()
        }
        if (fromVersion <= 125) {
            // This only applies below Nougat MR1 when the N flag is set: it moves that flag to the
            // BP key and clears the N key.
            if ((!SdkVersionFlags.isAtLeastNougatMr1) && preferences.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)) {
                editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
                editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            }
        }
        if (fromVersion <= 136) {
            editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        if (fromVersion <= 140) {
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        if (fromVersion <= 157) {
            editor.remove("dralalio.launcher.key.CHANGELOG_VERSION_CODE")
            editor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 156)
        }
        if (fromVersion <= 161) {
            editor.putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)
        }
        if (fromVersion < 290) {
            // A set limit flag turns the most-used list off, and the old key is removed either
            // way.
            if (preferences.getBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", false)) {
                editor.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", false)
            }
            editor.remove("dralalio.launcher.key.LIMIT_MOST_USED_APPS")
        }
        if (fromVersion < 340) {
            ReinitItemInfoTask(component, ReinitType.APP_FLAGS)
        }
        if (fromVersion < 390) {
            editor.remove("dralalio.launcher.key.WEATHER_ALLOW_LEGACY")
        }
        // Reads go to preferences, not the editor, so this sees the value from before this
        // migration. The swap flag is kept only when fromVersion is exactly 400 and widgets are
        // enabled; from 399 it is always cleared.
        if ((fromVersion < 401) && preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)) {
            if (!((fromVersion >= 400) && component.shareModel.widgetState.widgetsEnabled())) {
                editor.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
            }
        }
        if (fromVersion < 410) {
            editor.remove("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR_UNDERNEATH_WHITE_TEXT")
            editor.remove("dralalio.launcher.key.WALLPAPER_IS_PRIMARY_TEXT_COLOR_LIGHT")
            // Uses the package's install time, or the current time if the package lookup fails.
            component.wallpaperManager.setFirstStartTime(try {
                component.context.packageManager.getPackageInfo("dralalio.launcher", 0).firstInstallTime
            } catch (ignored: PackageManager.NameNotFoundException) {
                System.currentTimeMillis()
            })
            component.billingFlow.refresh(component)
        }
        if (fromVersion <= 430) {
            editor.remove("dralalio.launcher.key.KEY_ATLEAST_NOUGAT_MR1_v2")
        }
        if (fromVersion < 424) {
            component.backupManager2.track(component, true)
        }
        if (fromVersion < 450) {
            component.billingFlow.markMigrated(component)
            component.userData.finishMigration()
        }
        // One apply writes every edit above together.
        editor.apply()
        component.launch(block = VersionUpgradeTask(fromVersion, component, toVersion))
    }

    private fun getOrInitVersionCode(component: AppComponent): Int {
        // The int stored under this key is 0 only when absent. A fresh install stores 453 and
        // returns it, so migrateIfNeeded finds equal versions and skips migrate.
        var versionCode = component.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0)
        if (versionCode != 0) {
            return versionCode
        }
        val editor = component.preferences.edit()
        versionCode = 453
        editor.putInt("dralalio.launcher.key.VERSION_NAME", versionCode)
        editor.apply()
        return versionCode
    }

    private fun createPendingConfig(context: Context): PendingConfig {
        // The three loads run concurrently on Dispatchers.IO, so the total wait is set by the
        // slowest one.
        val saveSystem = async(Dispatchers.IO, block = BootConfigContinuation(context))
        val preferences = async(Dispatchers.IO, block = BootSharedPreferencesLoader(context))
        val extra = async(Dispatchers.IO, block = PreQueriedDbLoader(context))
        return PendingConfig(context, saveSystem, preferences, extra)
    }

    class PendingConfig(
        private val context: Context,
        private val saveSystemDeferred: Deferred<RemoteConfig>,
        private val preferencesDeferred: Deferred<SharedPreferences>,
        private val extraDeferred: Deferred<PreQueriedDb>
    ) {
        /**
         * Awaits preferences, then the remote config, then the database; a failure in any load is
         * rethrown here.
         */
        suspend fun await(): ComponentArgs =
            ComponentArgs(context, preferencesDeferred.await(), saveSystemDeferred.await(), extraDeferred.await())
    }

    internal fun migrateIfNeeded(component: AppComponent) {
        val oldVersionCode = getOrInitVersionCode(component)
        val newVersionCode = 453
        // A version mismatch migrates from the stored code. Otherwise, when the wallpaper flag is
        // on, migrate is called with 452: no threshold block exceeds 452, so only the empty apply
        // and the VersionUpgradeTask launch happen.
        when {
            (oldVersionCode != newVersionCode) -> {
                migrate(component, oldVersionCode, newVersionCode)
            }
            // re-run the latest migration step when the flag asks for it
            FeatureFlags.wallpaperEnabled() -> {
                migrate(component, 452, newVersionCode)
            }
        }
    }

    /**
     * Returns true when the skip flag is on or the state is 0, and false when the state is 1. Any
     * other value fails check with an IllegalStateException.
     */
    internal fun checkBootState(component: AppComponent): Boolean {
        if (FeatureFlags.bootCheckSkipped()) {
            return true
        }
        val bootState = getBootState(component.preferences)
        if (bootState == 1) {
            return false
        }
        check(bootState == 0)
        return true
    }

    /**
     * runBlocking holds the calling thread until all three loads have completed.
     */
    fun finishOnMainThread(): AppComponent = runBlocking {
        val config = pendingConfig.await()

        // The locale is set on the resources before AppComponent is constructed from this config.
        config.prefs.getString("dralalio.launcher.key.FORCED_LOCALE", null)?.let {
            AttributeUtils.setLocale(config.context.resources, Locale.forLanguageTag(it))
        }
        val component = AppComponent(config)

        component.lifecycleHelper.suggestWallpaperDimensions()
        component.lifecycleHelper.checkWallpaperUpdate()

        component.notificationController.setup()

        FeatureFlags.apply {
            if (notificationsEnabled()){
                ReinitItemInfoTask(component, ReinitType.ALL_ICONS)
            }
        }

        // Migration runs after wallpaper and notification setup and before the boot-state branch.
        migrateIfNeeded(component)

        if (checkBootState(component)) {
            FeatureFlags.apply {
                DialogOwner(component, bootCheckSkipped())
            }
        } else {
            // State 1 leads here: cached settings and update state are reset, and item labels are
            // rebuilt only if SystemStateTracker reports a change.
            component.cachedSettings.clear()
            component.updateState.reset()
            SystemStateTracker(component).run {
                val hasStateChanged = hasStateChanged()
                if (hasStateChanged) {
                    ReinitItemInfoTask(component, ReinitType.ALL_LABELS)
                }
            }
        }
        FeatureFlags.apply {
            // When this flag is on, the purchase is set to null with an UNKNOWN entry point on
            // every boot.
            if (purchaseCheckEnabled()) {
                component.purchaseManager.setPurchase(
                    null,
                    PurchaseEntryPoint.UNKNOWN
                )
            }
        }
        component
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
