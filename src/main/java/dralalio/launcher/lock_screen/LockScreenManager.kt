/*
 * Locks the screen from a home-screen gesture, either by sending a power key event through a root
 * shell or by asking LockScreenService, an accessibility service, to lock. Two flags are read from
 * SharedPreferences at construction and then kept current by the change listener registered in
 * init. tryLock picks the path from those flags and the API level, and it falls back to dialogs
 * when a path is unavailable. determineUseWorkaroundAutomatically may override the workaround flag
 * in memory only, until the preference next changes.
 */
package dralalio.launcher.lock_screen

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations
import com.topjohnwu.superuser.Shell
import app.launcher.ErrorReporter
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import app.launcher.withSettingsFragment
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LockScreenManager(
    private val app: CoreComponent,
    private val lockPolicy: PurchaseModel,
) : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both flags are read before init registers the listener, so they hold the stored values from
     * the start. After that, only onSharedPreferenceChanged and
     * determineUseWorkaroundAutomatically change them.
     */
    private var lockScreenActionEnabled = readLockScreenActionEnabled()
    private var useWorkaround = readUseWorkaroundPreference()

    /**
     * This is always true on Pie and above, because isAccessibilityLockSupported is a constant
     * tied to that API level.
     */
    val isRootOrWorkaroundActive get() = isAccessibilityLockSupported || useWorkaround

    /** Whether the lock screen action (double tap on the home list) is on. */
    val isLockScreenEnabled: Boolean get() = lockScreenActionEnabled

    init {
        app.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    private fun readLockScreenActionEnabled() =
        app.preferences.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false)

    private fun readUseWorkaroundPreference() =
        app.preferences.getBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", false)

    /** Whether the device is locked now (the keyguard is shown): the home screen then shows no item views. */
    fun isLocked(): Boolean =
        (app.context.getSystemService(android.content.Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).isKeyguardLocked

    /**
     * Returns whether a lock path was taken, not whether the screen actually locked. It returns
     * false when the action is off, when purchaseState is inactive, or below Pie without the
     * workaround.
     */
    fun tryLock(): Boolean {
        if (!lockScreenActionEnabled || !lockPolicy.purchaseState.active) {
            return false
        }
        return when {
            useWorkaround -> {
                // The root command runs asynchronously, so this branch returns true before the
                // shell result is known.
                app.launch {
                    // Suspends until the continuation handed to RootCheckCallback is resumed with
                    // the command's outcome.
                    val success = suspendCoroutine<Boolean> { continuation ->
                        // Key event 26 is the power button
                        Shell.cmd("input keyevent 26").submit(RootCheckCallback(continuation))
                    }
                    if (!success) {
                        // Fall back to the accessibility service where supported, otherwise show the root dialog
                        if (isAccessibilityLockSupported) {
                            showAccessibilityDialog()
                        } else {
                            showRootDialog()
                        }
                    }
                }
                true
            }
            isAccessibilityLockSupported && SdkVersionFlags.isAtLeastPie -> {
                val service = LockScreenService.getInstance()
                when {
                    // A null instance with the service listed as enabled in secure settings means
                    // it is turned on but not running. That case gets the broken-service dialog
                    // rather than the enable prompt.
                    service == null -> {
                        if (isAccessibilityServiceEnabled()) {
                            showServiceNotEnabledDialog()
                        } else {
                            showAccessibilityDialog()
                        }
                    }
                    // lockScreen returning false is reported as an unknown error, yet tryLock
                    // still returns true.
                    !service.lockScreen() -> {
                        ErrorReporter.showUnknownError(app.context)
                    }
                }
                true
            }
            else -> {
                false
            }
        }
    }

    /** Determines if lock action primarily should be from root (or auto-detected root app) or from the accessibility service. **/
    suspend fun determineUseWorkaroundAutomatically() {
        // On Pie and above the accessibility path is forced. Below Pie, an enabled lock action
        // forces the workaround. Only otherwise are favorites checked for root-related packages.
        if (isAccessibilityLockSupported) {
            if (useWorkaround) {
                useWorkaround = false
            }
            return
        } else if (lockScreenActionEnabled) {
            if (!useWorkaround) {
                useWorkaround = true
            }
            return
        }
        val packages = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.keramidas.TitaniumBackup",
            "me.twrp.twrpapp",
            "dev.ukanth.ufirewall",
            "com.oasisfeng.greenify",
            "org.adaway"
        )
        // The database query runs on the IO dispatcher. The result then sets useWorkaround only in
        // memory and is never written to preferences.
        val hasAtLeastOneRootApp = withContext(Dispatchers.IO) {
            app.database.favoriteDao().existsByPackages(packages)
        }
        if (hasAtLeastOneRootApp != useWorkaround) {
            useWorkaround = hasAtLeastOneRootApp
        }
    }

    /**
     * Only the stored preference is flipped here. The useWorkaround field follows once
     * onSharedPreferenceChanged fires for the key.
     */
    fun toggleUseWorkaround() {
        val editor = app.preferences.edit()
        editor.putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", !useWorkaround)
        editor.apply()
    }

    private fun showServiceNotEnabledDialog() {
        app.dialogManager.show(
            p = AccessibilityBrokenAction(app.context)
        )
    }

    private fun isAccessibilityServiceEnabled() = LauncherUtil.isComponentInSecureSetting(
        app.context,
        LockScreenService::class.java,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    )

    private fun showAccessibilityDialog() {
        app.dialogManager.show {
            setTitle(R.string.accessibility_service_disabled)
            setIconRes(R.mipmap.ic_launcher, false)
            setFooterText(R.string.accessibility_service_summary)
            // Turning the workaround off first makes tryLock use the accessibility path next time.
            // Settings open only if the service is not yet enabled.
            setPrimaryAction(R.string.button_change_settings) { _, sourceView ->
                if (useWorkaround) {
                    toggleUseWorkaround()
                }
                if (!isAccessibilityServiceEnabled()) {
                    openAccessibilitySettings(sourceView)
                }
            }
            setDismissAction(null)
        }
    }

    private fun openAccessibilitySettings(sourceView: View?) {
        val context = app.context
        // The flattened component name is passed to withSettingsFragment, and the source view's
        // screen bounds are set on the intent for the reveal animation.
        val cn = ComponentName(context, LockScreenService::class.java).flattenToString()
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
            withSettingsFragment(cn)
            addTaskFlags()
            // Add source bounds for "reveal" animation
            sourceBounds = sourceView?.screenBounds
        }
        // When no clip-reveal options can be made from sourceView, for example when it is null,
        // the slide-in-from-bottom animation is used instead.
        val options = ViewAnimations.makeClipRevealOptions(sourceView)
            ?: ViewAnimations.makeSlideInBottomOptions(context)
        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }

    companion object {
        val isAccessibilityLockSupported = SdkVersionFlags.isAtLeastPie

        /**
         * Runs once, when the companion is first loaded, and sets shell options only below Pie,
         * where the root workaround is the sole lock path.
         */
        init {
            // Shell defaults for the root workaround
            if (!isAccessibilityLockSupported) {
                Shell.Config.setFlags(8)
                Shell.Config.verboseLogging(false)
            }
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // A null key matches neither branch, so both flags keep their current values.
        when (key) {
            "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED" -> {
                lockScreenActionEnabled = readLockScreenActionEnabled()
            }
            "dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND" -> {
                useWorkaround = readUseWorkaroundPreference()
            }
        }
    }

    private fun showRootDialog() {
        app.dialogManager.show(p = RootAccessDeniedDialogAction)
    }
}
