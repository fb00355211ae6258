package app.launcher

import android.app.Activity
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * Controls most of the logic about the color and theming of the launcher.
 */
@Suppress("MemberVisibilityCanBePrivate")
class ThemingManager {

    /**
     * State of the background color mode dialog.
     *
     * @param currentMode the current background mode
     * @param activityRef a weak reference to the activity that opened the dialog; it is recreated
     *        by the [BackgroundModeListener] when the -1 option changes.
     */
    private inner class ThemeModeBuilder(
        private val currentMode: Int,
        private val activityRef: WeakReference<Activity>,
    ) {
        private inner class BackgroundModeListener : (Collection<Int>) -> Unit {

            /**
             * The [selection] holds the chosen background mode and, when checked, the extra option -1.
             */
            override fun invoke(selection: Collection<Int>) {
                val containsMarker = selection.contains(-1)
                if (containsMarker != getUseBlackAsDarkThemeOf()) {
                    setDarkText(containsMarker)
                    activityRef.get()?.let {
                        if (isActivityValid(it)) {
                            launcher.launch {
                                launcher.components.getThemeRecreator()
                                    .recreate(RecreationType.RECREATE_HOME_ACTIVITY)
                            }

                            it.recreate()
                        }
                    }
                }

                val passed = selection.first { it != -1 }
                if (currentMode != passed) {
                    getPrefs().edit {
                        putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", passed)
                    }

                    applyNightModeFor()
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
                    singleSelection(it, title = getDarkModeTextFor(it))
                }

                updateSelection(currentMode)
                setSelectionCallback callback@ {
                    require(it.size == 1)
                    val oldText = isDarkText()
                    val newMode = it.last()

                    if (currentMode != newMode) {
                        setDarkTextMode(newMode)
                        getPrefs()
                            .edit().putInt("dralalio.launcher.key.DARK_TEXT_MODE", newMode).apply()

                        if (oldText != isDarkText()) launcher.launch {
                            launcher.components.getThemeRecreator()
                                .recreate(RecreationType.RECREATE_HOME_ACTIVITY)
                        }
                    }
                }
            }
        }
    }
}
