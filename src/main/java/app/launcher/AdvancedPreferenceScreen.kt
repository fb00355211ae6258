package app.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.ViewAnimations

class AdvancedPreferenceScreen(launcher: AppComponent) : BasePreference(launcher, "KEY_SCREEN_ADVANCED") {

    private val adapter = PreferenceAdapter(launcher)

    override val children: List<BasePreference> = listOf(adapter)
    override val title: String
        get() = "pref_screen_advanced"

    override fun buildPreference(builder: PreferenceScreen.PreferenceScreenBuilder): PreferenceScreen {
        val group = PreferenceScreen.PreferenceScreenBuilder(builder, key).apply {
            setTitle(R.string.pref_advanced)
            setIcon(R.drawable.ic_more_horiz_white_24dp)
            setCollapsible(false)
            setShowBackButton(true)
        }

        group.addPreference(PreferenceItem("KEY_APP_INFO").apply {
            setTitle(R.string.app_options_info)
            setIcon(R.drawable.ic_info_24dp)
            setSummary(context.getString(R.string.pref_app_info_summary, "1.1.3"))
            setOnClickListener(object : PreferenceItem.ClickListener {
                override fun onClick(item: PreferenceItem, clickView: ItemClickEvent.ItemClickView): Boolean {
                    val view = clickView.view
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", "dralalio.launcher", null))
                    val context = context
                    intent.prepareForLaunch()
                    intent.setSourceBounds(view?.boundsOnScreen())
                    // fall back to default options when the view gives none
                    val options = ViewAnimations.launchOptionsFor(view) ?: ViewAnimations.defaultLaunchOptions(context)
                    try {
                        context.startActivity(intent, options)
                    } catch (e: ActivityNotFoundException) {
                        ErrorReporter.showActivityNotFound(context)
                    } catch (e: Exception) {
                        ErrorReporter.reportUnknownError(context, e)
                    }
                    appCore.backupManager.logEvent("pref_app_info")
                    return false
                }
            })
        })
        group.addPreference(PreferenceItem("KEY_CHANGELOG").apply {
            setTitle(R.string.pref_changelog)
            setIcon(R.drawable.ic_insert_drive_file_24dp)
            setOnClickListener(object : PreferenceItem.ClickListener {
                override fun onClick(item: PreferenceItem, clickView: ItemClickEvent.ItemClickView): Boolean {
                    val context = context
                    val view = clickView.view
                    LinkOpener.openUrlFromResource(context, R.string.telegram_news_group_link, view)
                    return false
                }
            })
        })
        group.addPreference(PreferenceItem("KEY_SET_LAUNCHER").apply {
            setTitle(R.string.pref_switch_launcher)
            setIcon(R.drawable.ic_home_24dp)
            setOnClickListener(object : PreferenceItem.ClickListener {
                override fun onClick(item: PreferenceItem, clickView: ItemClickEvent.ItemClickView): Boolean {
                    val view = clickView.view
                    LauncherUtil.openHomeSettings(appCore.context, view)
                    appCore.backupManager.logEvent("pref_select_home")
                    return false
                }
            })
        })
        group.addPreference(PreferenceItem("KEY_RESTART_LAUNCHER").apply {
            setTitle(R.string.pref_restart_launcher)
            setIcon(R.drawable.ic_replay_24dp)
            setSummary(R.string.pref_restart_launcher_summary)
            setOnClickListener(object : PreferenceItem.ClickListener {
                override fun onClick(item: PreferenceItem, clickView: ItemClickEvent.ItemClickView): Boolean {
                    LauncherUtil.restartApp(context)
                    return false
                }
            })
        })
        group.addPreference(PreferenceItem("KEY_PRIVACY_POLICY").apply {
            setTitle(R.string.terms_privacy_policy)
            setOnClickListener(object : PreferenceItem.ClickListener {
                override fun onClick(item: PreferenceItem, clickView: ItemClickEvent.ItemClickView): Boolean {
                    appCore.backupManager.logEvent("pref_advanced")
                    LinkOpener.openCustomTab(appCore.context, "https://homescreen.example/privacy")
                    return false
                }
            })
        })
        group.addPreference(PreferenceItem("KEY_TOS").apply {
            setTitle(R.string.terms_terms_of_service)
            setOnClickListener(object : PreferenceItem.ClickListener {
                override fun onClick(item: PreferenceItem, clickView: ItemClickEvent.ItemClickView): Boolean {
                    appCore.backupManager.logEvent("pref_advanced")
                    LinkOpener.openCustomTab(appCore.context, "https://homescreen.example/tos")
                    return false
                }
            })
        })
        group.addPreference(PreferenceItem("KEY_ANALYTICS").apply {
            setTitle(R.string.pref_analytics)
            setOnClickListener(object : PreferenceItem.ClickListener {
                override fun onClick(item: PreferenceItem, clickView: ItemClickEvent.ItemClickView): Boolean {
                    appCore.backupManager.showAnalyticsDialog(appCore)
                    return false
                }
            })
        })
        // the nested preference builds its entries into this group
        adapter.buildPreference(group)
        group.addPreference(PreferenceItem("KEY_TRANSLATIONS").apply {
            setTitle(R.string.pref_translations)
            setOnClickListener(object : PreferenceItem.ClickListener {
                override fun onClick(item: PreferenceItem, clickView: ItemClickEvent.ItemClickView): Boolean {
                    val context = context
                    val view = clickView.view
                    LinkOpener.openUrlFromResource(context, R.string.translations_link, view)
                    appCore.backupManager.logEvent("pref_translations")
                    return false
                }
            })
        })
        return group.build().also {
            builder.addPreference(it)
        }
    }
}
