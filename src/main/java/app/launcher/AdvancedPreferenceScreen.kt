/*
 * Builds the advanced settings page as a nested preference screen whose entries each react to a
 * click: opening the system app-details page, opening links, choosing the home app, restarting,
 * showing the analytics dialog and more. The entries that LicensesPreference builds are inserted
 * into the same group between the analytics and translations entries. Several handlers send an
 * event name to appCore.backupManager2 after acting. The private extensions at the bottom map the
 * launch calls used here onto addTaskFlags, screenBounds and two ViewAnimations option builders.
 */
package app.launcher

import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.ViewAnimations

/**
 * Registers under the key KEY_SCREEN_ADVANCED and owns exactly one child preference, whose entries
 * are merged into this screen rather than shown as a separate page.
 */
class AdvancedPreferenceScreen(launcher: AppComponent) : BasePreference(launcher, "KEY_SCREEN_ADVANCED") {

    /**
     * The same LicensesPreference instance is listed in children and asked to build into the group
     * below, so both uses refer to one object.
     */
    private val adapter = LicensesPreference(launcher)

    override val children: List<BasePreference> = listOf(adapter)
    /**
     * Returns a fixed literal string, while the visible heading comes from titleRes set in
     * buildPreference.
     */
    override val title: String
        get() = "pref_screen_advanced"

    /**
     * Creates a child builder keyed by this screen's key, adds entries in the order they should
     * appear, builds it, attaches the result to the parent builder and returns it.
     */
    override fun buildPreference(builder: PreferenceScreen.Builder): PreferenceScreen {
        val group = PreferenceScreen.Builder(builder, key).apply {
            titleRes = R.string.pref_advanced
            iconRes = (R.drawable.ic_more_horiz_white_24dp)
            collapseIcon = (false)
            setShowBackButton(true)
        }

        group.addPreference(Preference("KEY_APP_INFO").apply {
            titleRes = R.string.app_options_info
            iconRes = (R.drawable.ic_info_24dp)
            // The string resource is formatted with a version string supplied here as a literal.
            summary = (context.getString(R.string.pref_app_info_summary, "1.1.3"))
            onClick(object : Preference.OnClickListener {
                override fun onClick(item: Preference, clickView: PreferencesAdapter.ViewHolder): Boolean {
                    val view = clickView.root
                    // The URI uses the "package" scheme with a hard-coded package name, so the
                    // settings page for that package is opened.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", "dralalio.launcher", null))
                    val context = context
                    intent.prepareForLaunch()
                    // When clickView.root is null the safe call yields null, and the intent then
                    // carries no source bounds.
                    intent.setSourceBounds(view?.boundsOnScreen())
                    // fall back to default options when the view gives none
                    val options = ViewAnimations.launchOptionsFor(view) ?: ViewAnimations.defaultLaunchOptions(context)
                    // ActivityNotFoundException is caught before the general Exception because it
                    // is a subclass and would otherwise never reach its own handler.
                    try {
                        context.startActivity(intent, options)
                    } catch (e: ActivityNotFoundException) {
                        ErrorReporter.showActivityNotFound(context)
                    } catch (e: Exception) {
                        ErrorReporter.reportUnknownError(context, e)
                    }
                    // Runs after the try block, so the event is logged whether the launch
                    // succeeded or failed.
                    appCore.backupManager2.logEvent("pref_app_info")
                    // Every click listener on this screen returns false.
                    return false
                }
            })
        })
        group.addPreference(Preference("KEY_CHANGELOG").apply {
            titleRes = R.string.pref_changelog
            iconRes = (R.drawable.ic_insert_drive_file_24dp)
            onClick(object : Preference.OnClickListener {
                override fun onClick(item: Preference, clickView: PreferencesAdapter.ViewHolder): Boolean {
                    val context = context
                    val view = clickView.root
                    LinkOpener.openUrlFromResource(context, R.string.telegram_news_group_link, view)
                    return false
                }
            })
        })
        group.addPreference(Preference("KEY_SET_LAUNCHER").apply {
            titleRes = R.string.pref_switch_launcher
            iconRes = (R.drawable.ic_home_24dp)
            onClick(object : Preference.OnClickListener {
                override fun onClick(item: Preference, clickView: PreferencesAdapter.ViewHolder): Boolean {
                    val view = clickView.root
                    // Passes appCore.context rather than the preference's own context, together
                    // with the clicked view.
                    LauncherUtil.openHomeSettings(appCore.context, view)
                    appCore.backupManager2.logEvent("pref_select_home")
                    return false
                }
            })
        })
        group.addPreference(Preference("KEY_RESTART_LAUNCHER").apply {
            titleRes = R.string.pref_restart_launcher
            iconRes = (R.drawable.ic_replay_24dp)
            summaryRes = R.string.pref_restart_launcher_summary
            onClick(object : Preference.OnClickListener {
                override fun onClick(item: Preference, clickView: PreferencesAdapter.ViewHolder): Boolean {
                    // Uses the preference's context and does not log an event, unlike most other
                    // entries.
                    LauncherUtil.restartApp(context)
                    return false
                }
            })
        })
        group.addPreference(Preference("KEY_PRIVACY_POLICY").apply {
            titleRes = R.string.terms_privacy_policy
            onClick(object : Preference.OnClickListener {
                override fun onClick(item: Preference, clickView: PreferencesAdapter.ViewHolder): Boolean {
                    // The privacy-policy and terms-of-service entries log the same event name,
                    // "pref_advanced".
                    appCore.backupManager2.logEvent("pref_advanced")
                    LinkOpener.openCustomTab(appCore.context, "https://homescreen.example/privacy")
                    return false
                }
            })
        })
        group.addPreference(Preference("KEY_TOS").apply {
            titleRes = R.string.terms_terms_of_service
            onClick(object : Preference.OnClickListener {
                override fun onClick(item: Preference, clickView: PreferencesAdapter.ViewHolder): Boolean {
                    appCore.backupManager2.logEvent("pref_advanced")
                    LinkOpener.openCustomTab(appCore.context, "https://homescreen.example/tos")
                    return false
                }
            })
        })
        group.addPreference(Preference("KEY_ANALYTICS").apply {
            titleRes = R.string.pref_analytics
            onClick(object : Preference.OnClickListener {
                override fun onClick(item: Preference, clickView: PreferencesAdapter.ViewHolder): Boolean {
                    // Delegates the whole dialog, including the appCore it needs, to
                    // backupManager2.
                    appCore.backupManager2.showAnalyticsDialog(appCore)
                    return false
                }
            })
        })
        // the nested preference builds its entries into this group
        adapter.buildPreference(group)
        group.addPreference(Preference("KEY_TRANSLATIONS").apply {
            titleRes = R.string.pref_translations
            onClick(object : Preference.OnClickListener {
                override fun onClick(item: Preference, clickView: PreferencesAdapter.ViewHolder): Boolean {
                    val context = context
                    val view = clickView.root
                    LinkOpener.openUrlFromResource(context, R.string.translations_link, view)
                    appCore.backupManager2.logEvent("pref_translations")
                    return false
                }
            })
        })
        // The built screen is added to the parent builder and also returned to the caller.
        return group.build().also {
            builder.addPreference(it)
        }
    }
}

// The launch helpers under the names this screen calls them by
private fun Intent.prepareForLaunch(): Intent = addTaskFlags()

/**
 * Returns the view's screenBounds property unchanged.
 */
private fun android.view.View.boundsOnScreen(): android.graphics.Rect = screenBounds

/**
 * May return null; the click handler above then falls back to defaultLaunchOptions.
 */
private fun ViewAnimations.launchOptionsFor(view: android.view.View?): android.os.Bundle? = makeClipRevealOptions(view)

/**
 * Provides the fallback options built by makeSlideInBottomOptions from the context alone, so it
 * needs no view.
 */
private fun ViewAnimations.defaultLaunchOptions(context: android.content.Context): android.os.Bundle? =
    makeSlideInBottomOptions(context)
