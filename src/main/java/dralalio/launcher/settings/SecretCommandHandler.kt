/*
 * Turns a typed command word into a launcher action. handleCommand lowercases the text and strips
 * its whitespace. Text with a dot goes to handleResizeCommand; any other text goes to
 * runSecretCommand. Both act through the shared AppComponent (its controller, feeds, managers and
 * preferences), and most branches end with modelManager.refresh(). A toast confirms a recognized
 * command, and unrecognized or malformed input returns false before any state changes.
 */
package dralalio.launcher.settings

import android.os.Handler
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.savesystem.PreferenceKeys
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AppOptionsDialogs
import dralalio.launcher.util.CustomIconUploadScheduler
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ScreenshotSaver
import dralalio.launcher.widget.ResizableWidgetCell
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import app.launcher.DialogOwner
import common.NotificationServiceHelper
import app.launcher.ReinitItemInfoTask
import app.launcher.UsageDialogFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The activity supplies the context for toasts, dialogs and coroutines, and the container supplies
 * every service the commands touch.
 */
class SecretCommandHandler(
    internal val activity: HomeActivity,
    internal val container: AppComponent
) {
    // Commands of the form "resize.<columns>.<height>" and "resizex.<width>[.l]"
    private fun handleResizeCommand(command: String): Boolean {
        // For example, "resize.4.60" splits into ["resize", "4", "60"]; the first part picks the
        // branch and the rest are its arguments.
        val args = command.split('.')
        return when (args[0]) {
            "resize" -> {
                // Only exactly three parts pass, so "resize.4" or "resize.4.60.1" returns false
                // before anything is changed.
                if (args.size != 3) return false
                // A non-numeric argument such as "resize.x.60" also rejects the command without
                // side effects.
                val columnCount = args[1].toIntOrNull() ?: return false
                val heightPercent = args[2].toIntOrNull() ?: return false

                // The column count is set and the controller reset before the entry's height is
                // touched.
                container.controller.setColumnCount(columnCount)
                container.controller.reset()
                // The height changes only when the current feed's current entry is a
                // ResizableWidgetCell; otherwise only the column change applies, and the refresh
                // below still runs.
                when (val editEntry = container.feeds.currentFeed.currentEntry) {
                    is ResizableWidgetCell -> editEntry.apply {
                        updateBaseHeight(heightPercent)
                        // Inside apply, `this` is the cell, so the label selects the handler's
                        // container for the coroutine, which runs on the main dispatcher.
                        this@SecretCommandHandler.container.launch(Dispatchers.Main, block = RunCommandCoroutine(this@apply))
                    }
                }
                container.modelManager.refresh()
                true
            }

            "resizex" -> {
                // Accepts "resizex.80" or "resizex.80.l" and nothing longer or shorter.
                if (args.size !in 2..3) return false
                // Only a third part equal to "l" gives true; "resizex.80.x" is still accepted but
                // gives false.
                val landscape = args.size == 3 && args[2] == "l"
                val widthPercent = args[1].toIntOrNull() ?: return false
                when (val editEntry = container.feeds.currentFeed.currentEntry) {
                    is ResizableWidgetCell -> editEntry.apply {
                        updateWidthPercent(widthPercent)
                        setStartAligned(landscape)
                        this@SecretCommandHandler.container.launch(Dispatchers.Main, block = RunCommandAndRefreshCoroutine(this@apply))
                    }
                }
                container.modelManager.refresh()
                true
            }

            else -> false
        }
    }

    /**
     * Matches the whole sanitized word. Every recognized branch reaches the final return true
     * (bundlecharacters may return true earlier), and only the else branch returns false.
     */
    private fun runSecretCommand(command: String): Boolean {
        when (command) {
            "demo" -> {
                container.purchaseManager.enableDemo()
                container.modelManager.refresh()
            }
            "bundlecharacters" -> {
                // An unset preference counts as bundled.
                val charactersAreBundled = container.preferences.getBoolean(PreferenceKeys.bundleCharactersKey(), true)

                @Suppress("DEPRECATION")
                Toast.makeText(
                    activity,
                    if (charactersAreBundled) activity.getString(R.string.secret_command_removed)
                    else "Character bundling enabled",
                    Toast.LENGTH_SHORT
                ).show()
                // When already bundled, only the toast is shown and nothing is written or
                // restarted.
                if (charactersAreBundled) {
                    return true
                }

                // The no-argument Handler posts to the current thread's looper. The write and
                // restart wait 2000 ms, after the toast has appeared.
                Handler().postDelayed({
                    // Set the preference to true
                    val editor = container.preferences.edit()
                    editor.putBoolean(PreferenceKeys.bundleCharactersKey(), !charactersAreBundled)
                    // commit writes synchronously, so the value is stored before restartApp runs.
                    editor.commit()

                    // Restart the app
                    LauncherUtil.restartApp(activity)
                }, 2000)
            }
            "rate" -> {
                container.homeScreenManager.showRatePrompt(force = true)
            }
            "refreshpurchases" -> {
                container.purchaseManager.refreshPurchases()
            }
            "restorepurchases" -> {
                container.purchaseManager.restorePurchasesAndShowResult()
            }
            "clearpurchases" -> {
                container.purchaseManager.refreshPurchases()
            }
            "pro0" -> {
                container.purchaseManager.togglePurchaseInProgress()
                container.purchaseManager.openPro(null, PurchaseEntryPoint.UNKNOWN)
            }
            "uploadicons" -> {
                CustomIconUploadScheduler.enqueue(activity, true)
            }
            "dumpusage", "usagedump" -> {
                AppOptionsDialogs.launchShareDialog(container)
            }
            "suppresssetlauncherprompt" -> {
                // The suppression flag is flipped first, so requestDefaultLauncher sees the new
                // value.
                val isSuppressed = container.wallpaperManager.isLauncherPromptSuppressed()
                container.wallpaperManager.setLauncherPromptSuppressed(!isSuppressed)
                container.wallpaperManager.requestDefaultLauncher()
                container.modelManager.refresh()
            }
            "clearlocation" -> {
                container.navigator.clear()
            }
            "mydeviceisrooted" -> {
                container.lockScreen.toggleUseWorkaround()
            }
            "ibims1toolbar" -> {
                container.modelManager.fabController.toggleSearchBar()
                container.modelManager.openFabScreen()
            }
            "onboarding" -> {
                DialogOwner(container, true)
            }
            "2020" -> {
                container.modelManager.refresh()
                UsageDialogFactory(container).showUsageStatsDialog()
            }
            "dumpne" -> {
                container.notificationController.dump()
                container.modelManager.refresh()
            }
            "reinitnotifications" -> {
                if (!container.notificationController.isServiceConnected()) {
                    NotificationServiceHelper.requestRebind(container.context)
                }
                container.modelManager.refresh()
            }
            "notification", "notifications" -> {
                container.notificationController.toggle()
                container.modelManager.refresh()
            }
            "reiniticons" -> {
                ReinitItemInfoTask(container, ReinitItemInfoTask.ReinitType.ALL_ICONS)
                container.modelManager.refresh()
            }
            "ba" -> {
                ReinitItemInfoTask(
                    container,
                    ReinitItemInfoTask.ReinitType.APP_ALL_PROPERTIES
                )
            }
            "roundicons", "roundicon" -> {
                // The current state comes from iconManager.isRound() rather than from reading
                // KEY_USE_ROUND_ICONS, and the stored key is set to its opposite.
                val currentValue = container.iconManager.isRound()
                val editor = container.preferences.edit()
                editor.putBoolean(KEY_USE_ROUND_ICONS, !currentValue)
                // The synchronous commit ensures the new flag is stored before the icon reinit
                // task is created.
                editor.commit()
                ReinitItemInfoTask(container, ReinitItemInfoTask.ReinitType.APP_ICONS)
                container.modelManager.refresh()
            }
            "legacycalendar" -> {
                val preferences = container.preferences
                // Defaults to false when the key has never been written.
                val currentValue = preferences.getBoolean(
                    KEY_CALENDAR_OPEN_DIRECTLY,
                    false
                )
                val editor = preferences.edit()
                editor.putBoolean(KEY_CALENDAR_OPEN_DIRECTLY, !currentValue)
                editor.apply()
                container.modelManager.refresh()
            }
            "localeen" -> {
                val preferences = container.preferences
                val currentValue =
                    preferences.getString(KEY_FORCED_LOCALE, null)
                // Toggles between unset and "en-US". Any stored tag, not only "en-US", is cleared,
                // since putString with null removes the key.
                val newValue = if (currentValue == null) Locale.US.toLanguageTag() else null
                val editor = preferences.edit()
                editor.putString(KEY_FORCED_LOCALE, newValue)
                editor.apply()
                container.modelManager.refresh()

                // Restart shortly after so the new locale is applied
                container.launch {
                    delay(1000)
                    LauncherUtil.restartApp(container.context)
                }
            }
            "ordernumber", "purchase", "purchases", "order", "orders", "ordernumbers", "receipt", "receipts" -> {
                // Each of these aliases opens the same purchase history screen.
                container.purchaseManager.showPurchaseHistory(activity)
            }
            "legacyshortcuts" -> {
                container.widgetManager.reset()
            }
            "screenshot" -> {
                ScreenshotSaver(activity)
                container.modelManager.refresh()
            }
            "ignoreallpurchases" -> {
                container.purchaseManager.ignorePurchases(false)
            }
            "ignoreinvalidpurchases" -> {
                container.purchaseManager.ignorePurchases(true)
            }
            "restore" -> {
                container.purchaseManager.restorePurchasesAndShowResult()
            }
            "analyticsid" -> {
                // The dialog is built inside a coroutine on the activity, so handleCommand returns
                // and the refresh below runs without waiting for the analytics id.
                activity.launch {
                    val title = activity.getText(R.string.dialog_analytics_title)
                    val analyticsId: String = container.backupManager2.getAnalyticsId()
                    AppOptionsDialogs.showDebugTextDialog(container, title, analyticsId)
                }
                container.modelManager.refresh()
            }
            "installationtoken" -> {
                // getToken(true) forces a fresh token. The listener runs later, after the refresh
                // below.
                FirebaseInstallations.getInstance().getToken(true)
                    .addOnCompleteListener { task: Task<InstallationTokenResult> ->
                        val title =
                            activity.getText(R.string.dialog_analytics_installation_token_title)
                        val token =
                            if (task.isSuccessful) task.result?.token
                            else null
                        // A failed task or a null token both show "[UNKNOWN]".
                        val display = token ?: "[UNKNOWN]"
                        AppOptionsDialogs.showDebugTextDialog(container, title, display)
                    }
                container.modelManager.refresh()
            }
            else -> return false
        }
        return true
    }

    fun handleCommand(command: String): Boolean {
        // Locale.ROOT keeps case mapping independent of the device language. For example, " Resize
        // . 4 . 60 " becomes "resize.4.60".
        val sanitized = command.lowercase(Locale.ROOT).replace(Regex("\\s+"), "")
        // Commands containing a dot carry arguments
        val retVal =
            if (sanitized.contains(".")) handleResizeCommand(sanitized)
            else runSecretCommand(sanitized)

        // The toast appears only for recognized commands, so bundlecharacters shows it in addition
        // to its own message.
        if (retVal) {
            @Suppress("DEPRECATION")
            Toast.makeText(activity, "💡", Toast.LENGTH_SHORT).show()
        }
        return retVal
    }

    companion object {
        /**
         * These keys are private to this class; the calendar, locale and round-icon commands
         * toggle them.
         */
        private const val KEY_CALENDAR_OPEN_DIRECTLY = "dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY"
        private const val KEY_FORCED_LOCALE = "dralalio.launcher.key.FORCED_LOCALE"
        private const val KEY_USE_ROUND_ICONS = "dralalio.launcher.key.USE_ROUND_ICONS"
    }
}
