package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.SdkVersionFlags
import java.lang.ref.WeakReference

internal class ThemeModeBuilder(val themingManager: ThemingManager,
                                val currentTheme: Int,
                                val weakRef: WeakReference<*>)
    : (SelectionDialog<Int>.SingleSelectionBuilder) -> Unit {

    override fun invoke(builder: SelectionDialog<Int>.SingleSelectionBuilder) {
        builder.apply {
            setTitle(R.string.pref_background_color_mode)
            singleSelection(
                0,
                label = themingManager.backgroundColorLabelFor(0))
            if (SdkVersionFlags.isAtLeastAndroid10) {
                singleSelection(
                    3,
                    R.string.background_color_hybrid)
            }
            singleSelection(
                2,
                label = themingManager.backgroundColorLabelFor(2))
            singleSelection(
                1,
                label = themingManager.backgroundColorLabelFor(1))
            updateSelection(currentTheme)
            // Item -1 is the "use black as dark theme" toggle
            addItem(
                -1, R.string.pref_use_black_as_dark_theme,
                description = R.string.pref_use_black_as_dark_theme_summary
            )
            if (themingManager.useBlackAsDarkTheme) {
                updateSelection(-1)
            }
            setOnSelectListener(listener = BackgroundModeListener(this@ThemeModeBuilder))
        }
    }
}
