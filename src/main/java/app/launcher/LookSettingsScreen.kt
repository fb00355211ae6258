package app.launcher

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.settings.SettingsHost
import dralalio.launcher.util.EventEmitter
import dralalio.launcher.util.LinkUtils
import dralalio.launcher.util.Platform
import de.Maxr1998.modernpreferences.preferences.SeekBarPreference
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import kotlinx.coroutines.launch

/**
 * Settings screen for the launcher's look: icons, font, wallpaper and colors.
 */
class LookSettingsScreen(core: AppComponent) : BasePreferenceScreen(core, "KEY_SCREEN_LOOK") {

    private var fontItem: PreferenceItem? = null
    private var iconPackItem: PreferenceItem? = null
    private var backgroundColorItem: PreferenceItem? = null
    private var textColorItem: PreferenceItem? = null
    private var iconShapeItem: PreferenceItem? = null
    private val changedKeys: EventEmitter<String> = EventEmitter()

    private fun refreshTextColorMode() {
        textColorItem!!.apply {
            setSummary(appCore.appearance().textColorModeLabel())
        }
        textColorItem!!.requestRebind()
    }

    private fun refreshBackgroundColorMode() {
        backgroundColorItem!!.apply {
            setSummary(appCore.appearance().backgroundColorModeLabel())
        }
        backgroundColorItem!!.requestRebind()
    }

    private fun refreshIconPackLabel() {
        iconPackItem!!.apply {
            setSummary(appCore.iconPacks().currentIconPackLabel())
        }
        iconPackItem!!.requestRebind()
    }

    override fun getTitle(): String {
        return "pref_screen_look"
    }

    override fun createDescriptor(
        settings: SettingsHost, parent: SettingsScreen.Callback?
    ): SettingsScreen {
        return LookSettingsScreenView(
            settings, parent
        )
    }

    fun getChangedKeys(): EventEmitter<String> {
        return changedKeys
    }

    override fun buildPreference(r: PreferencePage.Builder): PreferencePage {
        val s = screenKey
        val r1 = PreferencePage.Builder(r, s)
        r1.apply {
            setTitleRes(R.string.pref_category_look)
            setSummaryRes(R.string.pref_category_look_summary_v2)
            setIconRes(R.drawable.ic_brush_24dp)
            setCollapseIcon(false)
        }

        r1.addPreferenceItem(PreferenceItem("KEY_ICON_PACK").apply {
            setTitleRes(R.string.pref_icon_pack)
            setIconRes(R.drawable.ic_package_24dp)
            setClickListener { _, _ ->
                appCore.iconPacks().chooseIconPack()
                false
            }
        }.also {
            iconPackItem = it
        })

        if (Platform.SUPPORTS_ICON_SHAPE) {
            r1.addPreferenceItem(
                PreferenceItem(
                    "KEY_ICON_SHAPE"
                ).apply {
                    setTitleRes(R.string.icon_shape)
                    setSummaryRes(
                        appCore.iconSettings()
                            .iconShapeLabelRes()
                    )
                    setIconRes(R.drawable.ic_squircle_24dp)

                    setClickListener { _, _ ->
                        appCore.iconSettings().chooseIconShape(
                            appCore
                        )
                        false
                    }
                }.also { iconShapeItem = it })
        }

        r1.addPreferenceItem(SeekBarPreference("dralalio.launcher.key.ICON_SIZE_TYPE").apply {
            titleRes = R.string.pref_icon_size
            iconRes = R.drawable.ic_scale_24dp
            min = -1
            max = 6
            default = (
                appCore.iconSettings().iconSizeType()
            )
            formatter = { sizeType -> sizeType.toString() }
            seekListener = SeekBarPreference.OnSeekListener { _, _, value ->
                appCore.iconSettings().setIconSizeType(value)
                launchIconSizeUpdate()
                changedKeys.emit("dralalio.launcher.key.ICON_SIZE_TYPE")
                appCore.analytics().logEvent("pref_icon_size")
                true
            }
        })

        r1.addPreferenceItem(PreferenceItem("KEY_CHANGE_FONT").apply {
            setTitleRes(R.string.pref_font)
            setIconRes(R.drawable.ic_font_24dp)
            setSummary(appCore.fonts().currentFontLabel())
            setClickListener { _, _ ->
                appCore.fonts().chooseFont(appCore)
                false
            }
        }.also { fontItem = it })

        r1.addPreferenceItem(PreferenceItem("KEY_CHANGE_WALLPAPER").apply {
            setTitleRes(R.string.pref_wallpapers)
            setIconRes(R.drawable.ic_wallpaper_24dp)
            setClickListener { _, v ->
                appCore.analytics().logEvent("menu_open_wallpaper")
                appCore.appearance()
                    .openWallpaperPicker(v.root)
                false
            }
        })

        r1.addPreferenceItem(
            PreferenceItem(
                "KEY_WALLPAPER_FOLDER"
            ).apply {
                setTitleRes(R.string.pref_wallpaper_collection)
                setClickListener { _, v ->
                    LinkUtils
                        .openLink(
                            context, R.string.wallpaper_collection_link, v.root
                        )
                    appCore.analytics().logEvent("pref_wp_folder")
                    false
                }
            })

        val hideStatusBar = SwitchPreference(
            "dralalio.launcher.key.HIDE_STATUS_BAR"
        ).apply {
            titleRes = R.string.pref_hide_status_bar
        }
        addDependencyListener(
            hideStatusBar,
            R.string.pref_hide_status_bar
        )
        r1.addPreferenceItem(hideStatusBar)

        val hideScrollbar = SwitchPreference(
            "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME"
        ).apply {
            titleRes = R.string.pref_hide_scrollbar
            summaryRes = R.string.pref_hide_scrollbar_description

            checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, checked ->
                appCore.homeSettings().setHideScrollbar(checked)
                true
            }
        }
        r1.addPreferenceItem(hideScrollbar)

        val hideDesktopItems = SwitchPreference(
            "dralalio.launcher.key.HIDE_DESKTOP_LABELS"
        ).apply {
            titleRes = R.string.pref_hide_favorites_labels_v2
            summaryRes = R.string.pref_hide_favorites_labels_summary_v2
            onClick { _, _ ->
                appCore.desktop().favorites().setNeedsReload(true)
                changedKeys.emit("dralalio.launcher.key.HIDE_DESKTOP_LABELS")
                false
            }
        }
        r1.addPreferenceItem(hideDesktopItems)

        r1.addPreferenceItem(PreferenceItem("KEY_BACKGROUND_COLOR_MODE").apply {
            setTitleRes(R.string.pref_background_color_mode)
            setClickListener { _, _ ->
                appCore.activities().withCurrentActivity { activityRef ->
                    appCore.appearance().chooseBackgroundColorMode(activityRef)
                }
                false
            }
        }.also { backgroundColorItem = it })

        r1.addPreferenceItem(PreferenceItem("KEY_TEXT_COLOR_MODE").apply {
            setTitleRes(R.string.pref_on_wallpaper_color_mode)
            setClickListener { _, _ ->
                appCore.appearance().chooseTextColorMode()
                false
            }
        }.also { textColorItem = it })

        refreshIconPackLabel()
        refreshBackgroundColorMode()
        refreshTextColorMode()

        return r1.build()
            .also { r.addPreferenceItem(it) }
    }

    // Recreates the home activity so that the new icon size is applied.
    private fun launchIconSizeUpdate() {
        appCore.launch {
            appCore.activities()
                .recreator()
                .recreate(RecreateAction.RECREATE_HOME_ACTIVITY)
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, s: String?) {
        super.onSharedPreferenceChanged(preferences, s)

        if (s != null) {
            when (s) {
                "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE",
                "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME",
                "dralalio.launcher.key.FONT_TYPE" -> {
                    fontItem!!.setSummary(
                        appCore.fonts().currentFontLabel()
                    )
                    changedKeys.emit("dralalio.launcher.key.FONT_TYPE")
                }

                "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME",
                "dralalio.launcher.key.DARK_BACKGROUND_MODE" -> refreshBackgroundColorMode()

                "dralalio.launcher.key.DARK_TEXT_MODE" -> {
                    refreshTextColorMode()
                    changedKeys.emit("dralalio.launcher.key.DARK_TEXT_MODE")
                }

                "dralalio.launcher.key.ICON_PACK_LABEL" -> refreshIconPackLabel()

                "dralalio.launcher.key.ICON_PACK_PACKAGE" -> changedKeys.emit("dralalio.launcher.key.ICON_PACK_PACKAGE")

                "dralalio.launcher.key.ICON_SHAPE" -> {
                    iconShapeItem?.let {
                        it.apply {
                            it.setSummaryRes(
                                appCore.iconSettings()
                                    .iconShapeLabelRes()
                            )
                        }
                        it.requestRebind()
                    }

                    appCore.launch {
                        changedKeys.emit("dralalio.launcher.key.ICON_SHAPE")
                    }
                }
            }
        }
    }
}
