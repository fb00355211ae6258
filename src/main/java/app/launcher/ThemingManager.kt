/*
 * Turns the launcher's stored background and text colour modes into an AppCompat night mode, a
 * dark-text flag and style resources, and publishes wallpaper-derived colours through one
 * LiveData. Construction reads the preferences, seeds that LiveData, registers with the launcher
 * and then applies night mode and dark text. checkWallpaperUpdate runs a task whose result is
 * written to the same preferences before night mode, dark text and the shown theme are refreshed.
 * Two selection dialogs edit the modes under the keys the getters read. It also opens the
 * wallpaper picker and forwards taps, offsets and size hints to WallpaperManager.
 */
package app.launcher

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.DoneCallback
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.AppFlagUtils
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtil
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Controls most of the logic about the color and theming of the launcher.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class ThemingManager(launcher: CoreComponent): DoneCallback {

    companion object {
        /**
         * require throws IllegalArgumentException for an Application context; only the night bits
         * of uiMode are compared, so UI_MODE_NIGHT_UNDEFINED counts as not night.
         */
        fun isNightMode(context: Context): Boolean {
            require(context !is Application)
            return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        /** Whether [activity] shows the dark background (the night mode follows the wallpaper's darkness). */
        fun isWallpaperDarkBackgroundOf(activity: Activity): Boolean = isNightMode(activity)

        /**
         * Picks the subclass ThemingManagerLegacy when SdkVersionFlags.isAtLeastOreoMr1 is true,
         * and this base class otherwise.
         */
        fun create(launcher: CoreComponent): ThemingManager {
            return if (SdkVersionFlags.isAtLeastOreoMr1) {
                ThemingManagerLegacy(launcher)
            } else {
                ThemingManager(launcher)
            }
        }
    }

    val launcher: CoreComponent
    internal val context: Context
    /** What the search toolbar shows: the page shown now sets it (null: no toolbar). */
    val themeColors = MutableLiveData<ToolbarConfig?>(null)

    /**
     * The single published instance: artworkObservable and themeConfig hand out this same object,
     * so every observer sees every applyTheme.
     */
    val themeLiveData: MutableLiveData<ArtworkListener>

    /** The wallpaper colors as the media tiles observe them. */
    val artworkObservable: MutableLiveData<ArtworkListener> get() = themeLiveData
    internal val prefs: SharedPreferences
    val wallpaperManager: WallpaperManager
    /**
     * The latest theme from the wallpaper; it can differ from themeLiveData.value when applyTheme
     * published something else.
     */
    var currentTheme: ArtworkListener
        private set

    /**
     * Mirrors the USE_BLACK_AS_DARK_THEME preference and changes only through
     * setUseBlackAsDarkTheme.
     */
    internal var useBlackAsDarkTheme: Boolean = false
        private set

    /**
     * Cached result of updateDarkText; theme and label getters read this, not the preference.
     */
    private var darkText: Boolean = false

    /**
     * Read on every access, so it reflects the latest edit; 0 (the default) is automatic, 1 light,
     * 2 dark, 3 hybrid, as darkBackgroundText maps them.
     */
    private val darkBackgroundMode: Int
        get() {
            return prefs.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)
        }

    /**
     * 0 (default) follows the wallpaper, 1 forces light text, 2 dark text, as updateDarkText maps
     * them.
     */
    private val darkTextMode: Int
        get() {
            return prefs.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)
        }

    /**
     * Written by checkWallpaperUpdate; false until the first check has stored a result.
     */
    internal val isWallpaperDarkBackground: Boolean
        get() {
            return prefs.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false)
        }

    internal val isWallpaperDarkText: Boolean
        get() {
            return prefs.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false)
        }

    /**
     * isSetWallpaperAllowed needs Nougat, so older systems are treated as allowing it.
     */
    private val canSetWallpaper: Boolean
        get() {
            return if (SdkVersionFlags.isAtLeastNougat) wallpaperManager.isSetWallpaperAllowed else true
        }

    /**
     * Mode 0 names what applyNightMode does on this SDK: system on Android 10+, hybrid on Pie,
     * automatic before; unknown modes throw SwitchCaseException.
     */
    internal fun darkBackgroundText(mode: Int): CharSequence {
        val i = when (mode) {
            0 -> {
                if (SdkVersionFlags.isAtLeastAndroid10) {
                    R.string.background_color_system
                } else if (SdkVersionFlags.isAtLeastPie) {
                    R.string.background_color_hybrid
                } else {
                    R.string.background_color_automatic
                }
            }
            1 -> R.string.background_color_light
            2 -> R.string.background_color_dark
            3 -> R.string.background_color_hybrid
            else -> throw SwitchCaseException(mode)
        }
        return context.getText(i)
    }

    /**
     * With the black theme on, e.g. mode 2 yields the dark label joined to the black-theme label
     * through the concatenation_dot format.
     */
    val darkBackgroundLabel: CharSequence
        get() {
            val result = darkBackgroundText(darkBackgroundMode)
            if (useBlackAsDarkTheme) {
                val blackAsDarkTheme = context.getString(R.string.concatenation_dot, result, context.getText(R.string.pref_use_black_as_dark_theme))
                return blackAsDarkTheme
            }
            return result
        }

    /**
     * Compared with equals, so an equal theme leaves the value alone and observers are not
     * notified again; as a LiveData setter this needs the main thread.
     */
    fun applyTheme(newTheme: ArtworkListener) {
        if (newTheme != themeLiveData.value) {
            themeLiveData.value = newTheme
        }
    }

    /**
     * Mode 0 copies the stored wallpaper flag, so it must run after that flag is saved, as
     * checkWallpaperUpdate does.
     */
    internal fun updateDarkText(mode: Int = darkTextMode) {
        this.darkText = when (mode) {
            0 -> {
                isWallpaperDarkText
            }
            1 -> false
            2 -> true
            else -> throw SwitchCaseException(mode)
        }
    }

    /**
     * Traces: mode 0 on Android 10+ follows the system; mode 0 or 3 with a dark wallpaper gives
     * NIGHT_YES; a light wallpaper follows the system on Pie+ and is NIGHT_NO before Pie.
     */
    internal fun applyNightMode() {
        val mode = darkBackgroundMode
        val nightMode = when (mode) {
            0, 3 -> {
                // Mode 3 opts out of the system setting even on Android 10+, letting the wallpaper
                // decide.
                val useSystem = SdkVersionFlags.isAtLeastAndroid10 && mode != 3
                if (useSystem || !isWallpaperDarkBackground) {
                    if (SdkVersionFlags.isAtLeastPie) {
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    } else {
                        AppCompatDelegate.MODE_NIGHT_NO
                    }
                } else {
                    AppCompatDelegate.MODE_NIGHT_YES
                }
            }
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> throw SwitchCaseException(mode)
        }
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /**
     * Order matters: prefs is set before fromPrefs and the flag reads, and the LiveData is seeded
     * with currentTheme so updateCurrentTheme first sees them equal.
     */
    init {
        this.launcher = launcher
        this.context = launcher.context
        this.prefs = launcher.preferences
        this.currentTheme = ArtworkListener.fromPrefs(this.context, this.prefs)
        this.useBlackAsDarkTheme = this.prefs.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)
        this.themeLiveData = MutableLiveData(this.currentTheme)
        this.wallpaperManager = WallpaperManager.getInstance(this.context)
        // Registers this instance with the launcher before night mode and text colour are applied.
        launcher.addLifecycleObserver(this)
        applyNightMode()
        updateDarkText()
    }

    /**
     * The task's callback compares the new state with the stored flags before overwriting them,
     * because after apply() the getters already return the new values.
     */
    fun checkWallpaperUpdate(fromSystem: Boolean) {
        CheckWallpaperChangedTask(launcher, wallpaperManager, fromSystem) { state ->
            val darkBackgroundChanged = isWallpaperDarkBackground != state.isDarkBackground
            val darkTextChanged = isWallpaperDarkText != state.isDarkText
            val editor = prefs.edit()

            // The wallpaper id and theme are always stored; the two flags only when they changed.
            editor.putInt("dralalio.launcher.key.WALLPAPER_ID", state.wallpaperId)
            state.theme.saveTo(editor)
            if (darkBackgroundChanged) {
                editor.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", state.isDarkBackground)
            }
            if (darkTextChanged) {
                editor.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", state.isDarkText)
            }
            editor.apply()

            // apply() updates the in-memory preferences at once, so applyNightMode reads the new
            // flag even before the disk write.
            if (darkBackgroundChanged) {
                applyNightMode()
            }

            // Text darkness selects between home styles in baseHomeThemeRes, so the home activity
            // must be recreated to pick it up.
            if (darkTextChanged) {
                updateDarkText()
                launcher.launch {
                    launcher.appConfig.themeRecreator.recreate(RecreateAction.RECREATE_HOME_ACTIVITY)
                }
            }

            updateCurrentTheme(state.theme)
        }
    }


    /**
     * The field changes at once and the preference asynchronously; no activity is recreated here,
     * the caller does that.
     */
    internal fun setUseBlackAsDarkTheme(value: Boolean) {
        this.useBlackAsDarkTheme = value
        val editor = prefs.edit()
        editor.putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", value)
        editor.apply()
    }

    /** The theme of the launcher's sheet activities (add item, apply icon pack): black when chosen as dark theme. */
    val theme: Int
        get() = if (useBlackAsDarkTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

    /**
     * Publishes only if the LiveData still shows the old currentTheme; if applyTheme showed
     * another theme, the new wallpaper theme is kept in currentTheme but not shown.
     */
    internal fun updateCurrentTheme(newTheme: ArtworkListener) {
        val sameTheme = themeLiveData.value == currentTheme
        currentTheme = newTheme
        if (sameTheme) {
            applyTheme(newTheme)
        }
    }

    /**
     * When setting a wallpaper is not allowed, a generic error is shown and nothing is started.
     */
    fun openWallpaperChooser(anchor: View) {
        if (!canSetWallpaper) {
            ErrorReporter.showUnknownError(context)
            return
        }

        // The offset extra is 1 for right-to-left layouts and 0 otherwise.
        val intent = Intent(Intent.ACTION_SET_WALLPAPER)
                .putExtra("com.android.launcher3.WALLPAPER_OFFSET", if (ViewUtil.isRtl()) 1  else 0)
                .putExtra("com.android.launcher3.WALLPAPER_FLAVOR", "focus_wallpaper")

        // The picker is pinned only if the resource names a non-empty package that is installed;
        // otherwise the system resolves the action.
        val wallpaperPicker = context.getString(R.string.wallpaper_picker_package)
        if (wallpaperPicker.isNotEmpty() && AppFlagUtils.isPackageInstalled(context.packageManager, wallpaperPicker)) {
            intent.setPackage(wallpaperPicker)
        }
        intent.addTaskFlags()
        intent.sourceBounds = anchor.screenBounds
        // Clip-reveal from the anchor when available, else a slide in from the bottom.
        val options = ViewAnimations.makeClipRevealOptions(anchor) ?: ViewAnimations.makeSlideInBottomOptions(context)
        try {
            // ActivityNotFoundException is caught first so a missing picker shows its own message
            // instead of an unknown-error report.
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }

    /**
     * Forwards the point as a COMMAND_TAP with z 0 and no extras.
     */
    fun sendWallpaperTap(windowToken: IBinder, point: Point) {
        wallpaperManager.sendWallpaperCommand(windowToken, WallpaperManager.COMMAND_TAP, point.x, point.y, 0, null)
    }

    /**
     * Horizontal offset 0 and vertical 0.5 for this window; any exception is swallowed.
     */
    fun setWallpaperOffset(windowToken: IBinder) {
        try {
            wallpaperManager.setWallpaperOffsets(windowToken, 0.0f, 0.5f)
        } catch (e: Exception) {
            // Failures to update the offsets are ignored
        }
    }

    /**
     * Runs on the IO dispatcher; getRealSize gives the full display including system bars, and
     * failures are only recorded.
     */
    fun suggestWallpaperDimensions() {
        launcher.launch(Dispatchers.IO) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            windowManager.defaultDisplay.getRealSize(size)
            val width = size.x
            val height = size.y

            try {
                wallpaperManager.suggestDesiredDimensions(width, height)
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
        }
    }

    /**
     * Overridable entry point that always passes fromSystem false.
     */
    open fun checkWallpaperUpdate() {
        checkWallpaperUpdate(false)
    }

    /**
     * Forwards to onThemeDone, which does nothing here and exists for subclasses.
     */
    override fun onDone() {
        this.onThemeDone()
    }

    protected open fun onThemeDone() {

    }

    /**
     * Unknown modes throw SwitchCaseException, like darkBackgroundText.
     */
    internal fun darkModeText(mode: Int): CharSequence {
        @StringRes
        val id = when (mode) {
            0 -> R.string.text_color_automatic
            1 -> R.string.text_color_light
            2 -> R.string.text_color_dark
            else -> throw SwitchCaseException(mode)
        }
        return context.getText(id)
    }

    /**
     * Mode 0 appends the resolved colour, e.g. automatic with dark wallpaper text gives the
     * automatic label joined to the dark label.
     */
    val darkTextLabel: CharSequence
        get() {
            val mode = darkTextMode
            val result = darkModeText(mode)
            return if (mode != 0) {
                result
            } else {
                val textColor = context.getString(if (darkText) R.string.text_color_dark else R.string.text_color_light)
                context.getString(R.string.concatenation_dot, result, textColor)
            }
        }

    /**
     * The mode is snapshotted when the dialog opens; the listener compares choices against that
     * snapshot.
     */
    fun showThemeDialog(context: WeakReference<out Activity>) {
        val darkBackgroundMode = this.darkBackgroundMode
        val dialog = SelectionDialog(launcher, ThemeModeBuilder(this, darkBackgroundMode, context))
        launcher.dialogManager.show(dialog)
    }

    fun showDarkTextDialog() {
        val darkTextMode = this.darkTextMode
        val dialog = SelectionDialog(launcher, TextColorDialogLambda(darkTextMode))
        launcher.dialogManager.show(dialog)
    }

    /** Whether [activity] is still shown: not finishing nor destroyed */
    private fun isActivityValid(activity: Activity) = !activity.isFinishing && !activity.isDestroyed

    /**
     * Reflects the last updateDarkText call, not necessarily the stored text mode.
     */
    fun isDarkText(): Boolean {
        return darkText
    }

    val detailsThemeRes: Int
        get() {
            return if (this.useBlackAsDarkTheme) {
                R.style.DetailsTheme_Black
            } else {
                R.style.DetailsTheme
            }
        }

    val settingsThemeRes: Int
        get() {
            return if (this.useBlackAsDarkTheme) {
                R.style.SettingsTheme_Black
            } else {
                R.style.SettingsTheme
            }
        }

    /**
     * Four styles from two flags: black theme and dark text each pick a variant.
     */
    val baseHomeThemeRes: Int
        get() {
            return if (this.useBlackAsDarkTheme) {
                if (this.darkText) {
                    R.style.BaseHomeTheme_Extras_Colors_DarkText_Black
                } else {
                    R.style.BaseHomeTheme_Extras_Colors_Black
                }
            } else {
                if (this.darkText) {
                    R.style.BaseHomeTheme_Extras_Colors_DarkText
                } else {
                    R.style.BaseHomeTheme_Extras_Colors
                }
            }
        }

    /** The theme the home activity sets before inflating its views. */
    fun themeResId(): Int = baseHomeThemeRes

    /** The theme of the launcher's activities (as the pin dialog sets it). */
    val themeResId: Int get() = baseHomeThemeRes

    /** The colors of the home screen, as the home activity observes them. */
    fun themeConfig(): LiveData<ArtworkListener> = themeLiveData

    /** The home window is attached: the wallpaper gets its offsets for this window. */
    fun setWindowToken(windowToken: IBinder) = setWallpaperOffset(windowToken)

    /**
     * State of the background color mode dialog.
     *
     * @param themingManager the manager whose labels and black-theme flag the dialog shows
     * @param currentMode the current background mode
     * @param activityRef a weak reference to the activity that opened the dialog; it is recreated
     *        by the [BackgroundModeListener] when the -1 option changes.
     */
    private inner class ThemeModeBuilder(
        val themingManager: ThemingManager,
        private val currentMode: Int,
        private val activityRef: WeakReference<out Activity>,
    ) : (SelectionDialog<Int>.Builder) -> Unit {

        // Options are listed 0, 3 (Android 10+ only), 2, 1; option 3 uses a fixed string while the
        // others use darkBackgroundText, so mode 0's label follows the SDK.
        override fun invoke(builder: SelectionDialog<Int>.Builder) {
            builder.apply {
                setTitle(R.string.pref_background_color_mode)
                singleSelection(
                    0,
                    label = themingManager.darkBackgroundText(0))
                if (SdkVersionFlags.isAtLeastAndroid10) {
                    singleSelection(
                        3,
                        R.string.background_color_hybrid)
                }
                singleSelection(
                    2,
                    label = themingManager.darkBackgroundText(2))
                singleSelection(
                    1,
                    label = themingManager.darkBackgroundText(1))
                // The mode is selected first; -1 is added as an extra item and also selected when
                // the black theme is on.
                updateSelection(currentMode)
                // Item -1 is the "use black as dark theme" toggle
                addItem(
                    -1, R.string.pref_use_black_as_dark_theme,
                    description = R.string.pref_use_black_as_dark_theme_summary
                )
                if (themingManager.useBlackAsDarkTheme) {
                    updateSelection(-1)
                }
                setOnSelectListener(listener = BackgroundModeListener())
            }
        }

        private inner class BackgroundModeListener : (Collection<Int>) -> Unit {

            /**
             * The [selection] holds the chosen background mode and, when checked, the extra option -1.
             */
            override fun invoke(selection: Collection<Int>) {
                // useBlackAsDarkTheme here is the manager's field, so the toggle is compared with
                // the live value, not a snapshot.
                val containsMarker = selection.contains(-1)
                if (containsMarker != useBlackAsDarkTheme) {
                    setUseBlackAsDarkTheme(containsMarker)
                    // If the activity is gone or finishing, the preference is still saved but
                    // nothing is recreated.
                    activityRef.get()?.let {
                        if (isActivityValid(it)) {
                            launcher.launch {
                                launcher.appConfig.themeRecreator
                                    .recreate(RecreateAction.RECREATE_HOME_ACTIVITY)
                            }

                            // The opening activity is recreated as well as the home activity, so
                            // both pick up the black style.
                            it.recreate()
                        }
                    }
                }

                // Relies on the selection holding a mode besides -1; first throws
                // NoSuchElementException otherwise.
                val passed = selection.first { it != -1 }
                if (currentMode != passed) {
                    prefs.edit {
                        putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", passed)
                    }

                    // Runs after the edit so applyNightMode reads the new mode from memory.
                    applyNightMode()
                }
            }
        }
    }

    /**
     * Fills the text color mode dialog with its options and stores the chosen mode.
     */
    private inner class TextColorDialogLambda(
        private val currentMode: Int,
    ) : (SelectionDialog<Int>.Builder) -> Unit {

        override fun invoke(builder: SelectionDialog<Int>.Builder) {
            with(builder) {
                setTitle(R.string.pref_on_wallpaper_color_mode)

                listOf(0, 1, 2).forEach {
                    singleSelection(it, title = darkModeText(it))
                }

                updateSelection(currentMode)
                // require throws IllegalArgumentException unless exactly one mode is chosen.
                setSelectionCallback callback@ {
                    require(it.size == 1)
                    // Captured before updateDarkText so a change in resolved darkness can be
                    // detected.
                    val oldText = isDarkText()
                    val newMode = it.last()

                    if (currentMode != newMode) {
                        // Passed the new mode directly, so it does not depend on the preference
                        // write that follows.
                        updateDarkText(newMode)
                        prefs
                            .edit().putInt("dralalio.launcher.key.DARK_TEXT_MODE", newMode).apply()

                        // Recreates only when the resolved colour changed: switching automatic
                        // (wallpaper wants dark text) to dark changes the mode but not isDarkText,
                        // so no recreation.
                        if (oldText != isDarkText()) launcher.launch {
                            launcher.appConfig.themeRecreator
                                .recreate(RecreateAction.RECREATE_HOME_ACTIVITY)
                        }
                    }
                }
            }
        }
    }
}
