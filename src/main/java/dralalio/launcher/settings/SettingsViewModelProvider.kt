package dralalio.launcher.settings

import android.view.ViewGroup
import app.launcher.SettingsScreen
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.BaseActivity

/** The settings activity, as its screens reach it: the view model that keeps the current section. */
interface SettingsViewModelProvider {
    fun provideViewModel(): SettingsViewModel
}

/** Hears of a move to another settings section. */
interface IconSelectionListener {
    // The view model records the move (onItemSelected), the activity shows it (navigateTo): each overrides one
    fun onItemSelected(item: SettingsScreen.PendingMove): Unit = navigateTo(item)

    /**
     * Each default calls the other. An implementer that overrides neither recurses until
     * StackOverflowError.
     */
    fun navigateTo(move: SettingsScreen.PendingMove): Unit = onItemSelected(move)
}

/** The activity the settings screens are shown in. */
@JvmName("activityOf")
fun SettingsViewModelProvider.getActivity(): BaseActivity = this as BaseActivity

/**
 * Goes through getActivity, which casts: a provider that is not a BaseActivity throws
 * ClassCastException.
 */
val SettingsViewModelProvider.activity: BaseActivity
    get() = getActivity()

/** Where the settings screens are added. */
fun SettingsViewModelProvider.getContainer(): ViewGroup = getActivity().container

fun SettingsViewModelProvider.getLauncherComponent(): AppComponent = getActivity().appComponent

/** Moves go through the view model, which keeps the current section and tells the activity. */
fun SettingsViewModelProvider.getNavigation(): IconSelectionListener = provideViewModel()
