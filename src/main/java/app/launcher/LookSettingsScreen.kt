/*
 * Builds the nested preference screen for the launcher's look and keeps its summaries in step with
 * stored settings. buildPreference creates each item and keeps the items whose summary can change
 * later in nullable fields. It then fills the icon pack and color mode summaries and attaches the
 * finished screen to the parent builder. onSharedPreferenceChanged refreshes those summaries and
 * republishes selected keys through changedKeys, so subscribers can react to look changes. The
 * private extensions at the end give the AppComponent's managers the names this screen uses, and
 * buildPreference must run before any refresh, because the refreshes dereference the stored items
 * with !!.
 */
package app.launcher

import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.icon.IconPackChooser
import dralalio.launcher.scrollbar.ScrollbarPresenter
import dralalio.launcher.text.FontManager
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference
import dralalio.launcher.settings.SettingsViewModelProvider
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
class LookSettingsScreen(core: AppComponent) : BasePreference(core, "KEY_SCREEN_LOOK") {

    /**
     * These fields let later preference changes rewrite an item's summary. They stay null until
     * buildPreference runs, and iconShapeItem also stays null when the platform lacks icon shape
     * support.
     */
    private var fontItem: Preference? = null
    private var iconPackItem: Preference? = null
    private var backgroundColorItem: Preference? = null
    private var textColorItem: Preference? = null
    private var iconShapeItem: Preference? = null
    /**
     * Setting keys republished to subscribers. One emitted key can stand for several stored keys,
     * as FONT_TYPE does for the three font keys.
     */
    private val changedKeys: EventEmitter<String> = EventEmitter()

    /**
     * This method and the two below share one pattern. Each reads the current label, sets it as
     * the summary and asks the adapter to rebind the item so the new text appears. Each throws if
     * called before buildPreference has assigned its field.
     */
    private fun refreshTextColorMode() {
        textColorItem!!.apply {
            summary = (appCore.appearance().textColorModeLabel())
        }
        textColorItem!!.requestRebind()
    }

    private fun refreshBackgroundColorMode() {
        backgroundColorItem!!.apply {
            summary = (appCore.appearance().backgroundColorModeLabel())
        }
        backgroundColorItem!!.requestRebind()
    }

    private fun refreshIconPackLabel() {
        iconPackItem!!.apply {
            summary = (appCore.iconPacks().currentIconPackLabel())
        }
        iconPackItem!!.requestRebind()
    }

    override val title: String
        get() = "pref_screen_look"

    /**
     * Wraps this screen in a view bound to the settings provider and the parent's pending move.
     */
    override fun createDescriptor(
        settings: SettingsViewModelProvider, parent: SettingsScreen.PendingMove
    ): SettingsScreen {
        return LookSettingsScreenView(
            settings, parent
        )
    }

    /**
     * Callers subscribe here to learn which look settings changed.
     */
    fun getChangedKeys(): EventEmitter<String> {
        return changedKeys
    }

    /**
     * Creates a child screen under r, using this screen's key, and adds the items in display
     * order. The built child is added to r and also returned.
     */
    override fun buildPreference(r: PreferenceScreen.Builder): PreferenceScreen {
        val s = key
        val r1 = PreferenceScreen.Builder(r, s)
        r1.apply {
            titleRes = (R.string.pref_category_look)
            summaryRes = (R.string.pref_category_look_summary_v2)
            iconRes = (R.drawable.ic_brush_24dp)
            collapseIcon = (false)
        }

        // No summary is set here. refreshIconPackLabel fills it at the end, once also has stored
        // the item in iconPackItem.
        r1.addPreference(Preference("KEY_ICON_PACK").apply {
            titleRes = (R.string.pref_icon_pack)
            iconRes = (R.drawable.ic_package_24dp)
            onClick { _, _ ->
                appCore.iconPacks().chooseIconPack()
                false
            }
        }.also {
            iconPackItem = it
        })

        // On platforms without icon shape support this item is never created, so iconShapeItem
        // stays null. That is why the ICON_SHAPE branch uses a safe call.
        if (Platform.SUPPORTS_ICON_SHAPE) {
            r1.addPreference(
                Preference(
                    "KEY_ICON_SHAPE"
                ).apply {
                    titleRes = (R.string.icon_shape)
                    summaryRes = (
                        appCore.iconSettings()
                            .iconShapeLabelRes()
                    )
                    iconRes = (R.drawable.ic_squircle_24dp)

                    onClick { _, _ ->
                        appCore.iconSettings().chooseIconShape(
                            appCore
                        )
                        false
                    }
                }.also { iconShapeItem = it })
        }

        // Stores an int from -1 to 6 under this key, starting from the current size type. The
        // formatter shows the raw number, so the lowest stop reads "-1".
        r1.addPreference(SeekBarPreference("dralalio.launcher.key.ICON_SIZE_TYPE").apply {
            titleRes = R.string.pref_icon_size
            iconRes = R.drawable.ic_scale_24dp
            min = -1
            max = 6
            default = (
                appCore.iconSettings().iconSizeType()
            )
            formatter = { sizeType -> sizeType.toString() }
            // For a move to 3, setIconSizeType(3) runs first, then the home activity recreation is
            // started, then the key is emitted, and last the analytics event is logged.
            seekListener = SeekBarPreference.OnSeekListener { _, _, value ->
                appCore.iconSettings().setIconSizeType(value)
                launchIconSizeUpdate()
                changedKeys.emit("dralalio.launcher.key.ICON_SIZE_TYPE")
                appCore.analytics().logEvent("pref_icon_size")
                true
            }
        })

        r1.addPreference(Preference("KEY_CHANGE_FONT").apply {
            titleRes = (R.string.pref_font)
            iconRes = (R.drawable.ic_font_24dp)
            // Set once at build time. Later changes to any font key rewrite it in
            // onSharedPreferenceChanged.
            summary = (appCore.fonts().currentFontLabel())
            onClick { _, _ ->
                appCore.fonts().chooseFont(appCore)
                false
            }
        }.also { fontItem = it })

        r1.addPreference(Preference("KEY_CHANGE_WALLPAPER").apply {
            titleRes = (R.string.pref_wallpapers)
            iconRes = (R.drawable.ic_wallpaper_24dp)
            // The root of the clicked item's view serves as the anchor for the wallpaper picker.
            onClick { _, v ->
                appCore.analytics().logEvent("menu_open_wallpaper")
                appCore.appearance()
                    .openWallpaperPicker(v.root)
                false
            }
        })

        r1.addPreference(
            Preference(
                "KEY_WALLPAPER_FOLDER"
            ).apply {
                titleRes = (R.string.pref_wallpaper_collection)
                // Opens the link held in a string resource, passing the item's root view along
                // with the context, and then logs the event.
                onClick { _, v ->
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
        hideStatusBar.onCheckedChangeRequirePro(
            R.string.pref_hide_status_bar
        )
        r1.addPreference(hideStatusBar)

        val hideScrollbar = SwitchPreference(
            "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME"
        ).apply {
            titleRes = R.string.pref_hide_scrollbar
            summaryRes = R.string.pref_hide_scrollbar_description

            // Passes the new checked state straight to the scroll bar presenter.
            checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, checked ->
                appCore.homeSettings().setHideScrollbar(checked)
                true
            }
        }
        r1.addPreference(hideScrollbar)

        val hideDesktopItems = SwitchPreference(
            "dralalio.launcher.key.HIDE_DESKTOP_LABELS"
        ).apply {
            titleRes = R.string.pref_hide_favorites_labels_v2
            summaryRes = R.string.pref_hide_favorites_labels_summary_v2
            // Reacts to the click rather than to the stored value. It marks every favorite item
            // changed so the items are bound again, then emits the key.
            onClick { _, _ ->
                appCore.desktop().favorites().setNeedsReload(true)
                changedKeys.emit("dralalio.launcher.key.HIDE_DESKTOP_LABELS")
                false
            }
        }
        r1.addPreference(hideDesktopItems)

        r1.addPreference(Preference("KEY_BACKGROUND_COLOR_MODE").apply {
            titleRes = (R.string.pref_background_color_mode)
            // The background mode dialog needs an activity, so it is given the current activity as
            // a weak reference.
            onClick { _, _ ->
                appCore.activities().withCurrentActivity { activityRef ->
                    appCore.appearance().chooseBackgroundColorMode(activityRef)
                }
                false
            }
        }.also { backgroundColorItem = it })

        r1.addPreference(Preference("KEY_TEXT_COLOR_MODE").apply {
            titleRes = (R.string.pref_on_wallpaper_color_mode)
            onClick { _, _ ->
                appCore.appearance().chooseTextColorMode()
                false
            }
        }.also { textColorItem = it })

        // Runs only after every item exists, because each refresh dereferences its field with !!.
        refreshIconPackLabel()
        refreshBackgroundColorMode()
        refreshTextColorMode()

        return r1.build()
            .also { r.addPreference(it) }
    }

    // Recreates the home activity so that the new icon size is applied.
    private fun launchIconSizeUpdate() {
        // The recreation runs in a coroutine launched on appCore, so the seek listener does not
        // wait for it.
        appCore.launch {
            appCore.activities()
                .recreator()
                .recreate(RecreateAction.RECREATE_HOME_ACTIVITY)
        }
    }

    /**
     * The superclass handles the change first. A null key is ignored, and keys not listed below
     * change nothing here.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, s: String?) {
        super.onSharedPreferenceChanged(preferences, s)

        if (s != null) {
            when (s) {
                "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE",
                "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME",
                "dralalio.launcher.key.FONT_TYPE" -> {
                    // All three font keys refresh the summary and are published as FONT_TYPE, so a
                    // new custom font file name reaches subscribers as FONT_TYPE. This throws if
                    // the screen was never built.
                    fontItem!!.summary = (
                        appCore.fonts().currentFontLabel()
                    )
                    changedKeys.emit("dralalio.launcher.key.FONT_TYPE")
                }

                "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME",
                "dralalio.launcher.key.DARK_BACKGROUND_MODE" -> refreshBackgroundColorMode()

                "dralalio.launcher.key.DARK_TEXT_MODE" -> {
                    // Dark text mode both refreshes and emits its key. The background mode keys
                    // only refresh the summary.
                    refreshTextColorMode()
                    changedKeys.emit("dralalio.launcher.key.DARK_TEXT_MODE")
                }

                "dralalio.launcher.key.ICON_PACK_LABEL" -> refreshIconPackLabel()

                "dralalio.launcher.key.ICON_PACK_PACKAGE" -> changedKeys.emit("dralalio.launcher.key.ICON_PACK_PACKAGE")

                "dralalio.launcher.key.ICON_SHAPE" -> {
                    // Skips the summary update when the shape item was never built. The key is
                    // still emitted, but from a coroutine launched on appCore, unlike every other
                    // emission in this method.
                    iconShapeItem?.let {
                        it.apply {
                            it.summaryRes = (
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

// The parts of the graph the look settings read and change, under the names the screen calls them by

/** Dark background and text modes, the wallpaper. */
private fun AppComponent.appearance(): ThemingManager = lifecycleHelper

/**
 * Each extension below forwards to the manager's own member under the name the screen uses.
 */
private fun ThemingManager.textColorModeLabel(): CharSequence = darkTextLabel

private fun ThemingManager.backgroundColorModeLabel(): CharSequence = darkBackgroundLabel

private fun ThemingManager.openWallpaperPicker(anchor: View) = openWallpaperChooser(anchor)

/**
 * The dialog receives the activity only as a weak reference.
 */
private fun ThemingManager.chooseBackgroundColorMode(activity: WeakReference<out Activity>) = showThemeDialog(activity)

private fun ThemingManager.chooseTextColorMode() = showDarkTextDialog()

/** The icon pack in use. */
private fun AppComponent.iconPacks(): IconPackChooser = iconPackLoader

/**
 * The icon pack label is read fresh on every call, so refreshIconPackLabel always shows the latest
 * pack.
 */
private fun IconPackChooser.currentIconPackLabel(): String = getIconPackLabel()

private fun IconPackChooser.chooseIconPack() = showIconPackDialog()

/** The icon shape and size. */
private fun AppComponent.iconSettings(): AdaptiveIconManager = iconManager

/**
 * Returns a string resource id, not text, which is why the shape item sets summaryRes rather than
 * summary.
 */
private fun AdaptiveIconManager.iconShapeLabelRes(): Int = shapeLabel

private fun AdaptiveIconManager.chooseIconShape(launcher: AppComponent) = showIconDialog(launcher)

/** The font in use. */
private fun AppComponent.fonts(): FontManager = textEditor

private fun FontManager.currentFontLabel(): String = currentFontName

/**
 * The whole component is passed to the font picker along with the call.
 */
private fun FontManager.chooseFont(launcher: AppComponent) = showFontPicker(launcher)

/** The scroll bar of the home screen. */
private fun AppComponent.homeSettings(): ScrollbarPresenter = scrollBar

/**
 * true hides the scroll bar on the home screen, and false shows it.
 */
private fun ScrollbarPresenter.setHideScrollbar(hide: Boolean) = setHideInHome(hide)

/** The home screen with its favorites: they are bound again when their labels are shown or hidden. */
private fun AppComponent.desktop(): ProfileStore = modelManager

/**
 * Returns the same store, so favorites() adds no step to the call.
 */
private fun ProfileStore.favorites(): ProfileStore = this

/**
 * An argument of false does nothing. true notifies that every item changed, which makes the
 * favorites bind again.
 */
private fun ProfileStore.setNeedsReload(reload: Boolean) {
    if (reload) notifyAllItemsChanged()
}

/** Runs [action] on the activity shown now. */
private fun ActivityEventHub.withCurrentActivity(action: (WeakReference<BaseActivity>) -> Unit) = withActivity(action)
