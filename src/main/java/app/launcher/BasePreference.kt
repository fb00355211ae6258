/*
 * Provides a base for settings sections, which build their screen through buildPreference and can
 * hold child sections. Each instance registers itself as a SharedPreferences change listener when
 * it is constructed and stays registered until unregister runs, which also walks down through the
 * children. Toggles and clicks can be gated by checkProOrDialog: with a premium state it runs the
 * given action, and otherwise it shows a purchase dialog instead.
 */
package app.launcher

import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.RemoteConfig
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.SettingsViewModelProvider
import dralalio.launcher.ui.BaseActivity
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import java.lang.ref.WeakReference

abstract class BasePreference(
        protected val appCore: AppComponent,
        protected val key: String
) : SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Searches only the direct children, not deeper levels, and returns the first match, or null
     * when no child has the key.
     */
    fun findChild(key: String) = children.find { it.key == key }
    open val children: List<BasePreference> = emptyList()
    protected val context: Context = appCore.context
    protected val preferences: SharedPreferences = appCore.preferences
    protected val saveManager: RemoteConfig = appCore.saveManager

    init {
        // Registration happens on every construction, so each section must later get unregister
        // called or it keeps receiving change callbacks.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    fun TwoStatePreference.onCheckedChangeRequirePro(@StringRes subtitle: Int, @StringRes checkedSummary: Int = 0, action: () -> Unit = EmptyAction) {
        // The listener hands back the Boolean from checkProOrDialog, which is true only when the
        // action ran.
        checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, _ ->
            checkProOrDialog(subtitle, checkedSummary, action)
        }
    }

    fun Preference.addDependencyListener(title: Int, subtitle: Int, action: () -> Unit) {
        onClick { _, _ ->
            checkProOrDialog(title, subtitle, action)
            // The click handler returns false whether or not the premium check passed and the
            // action ran.
            false
        }
    }

    protected fun registerActivityObserver() {
        appCore.appConfig.addActivityObserver(ActivityCloser)
    }

    object ActivityCloser : Function1<WeakReference<BaseActivity>, Unit> {
        override fun invoke(activityWeakReference: WeakReference<BaseActivity>) {
            // Close the activity
            val activity = activityWeakReference.get()
            // SettingsActivity is tested first so that it is finished instead of closed; a cleared
            // reference matches neither branch and nothing happens.
            if (activity is SettingsActivity) {
                activity.finish()
            } else if (activity is BaseActivity) {
                activity.closeWindow()
            }
        }
    }

    open fun createDescriptor(settingsProvider: SettingsViewModelProvider, highlighted: SettingsScreen.PendingMove): SettingsScreen {
        return SettingsScreen(settingsProvider, highlighted)
    }

    open fun unregister() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        // Unregisters this section before its children, recursing through the whole tree.
        children.forEach { it.unregister() }
    }

    abstract fun buildPreference(scope: PreferenceScreen.Builder): PreferenceScreen

    abstract val title: String?

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Shared no-op used as the default action.
     */
    object EmptyAction : () -> Unit {
        override fun invoke() {
        }
    }

    open fun onBind() {}

    // The section is shown again: its preferences and those of its sections read their state anew
    open fun refresh() {
        // The section binds before its children do.
        onBind()
        children.forEach { it.refresh() }
    }

    internal fun checkProOrDialog(@StringRes titleRes: Int, @StringRes summary: Int, action: () -> Unit): Boolean {
        return if (appCore.purchaseManager.premiumState.isPremium) {
            action()
            true
        } else {
            appCore.dialogManager.show {
                setTitle(titleRes)
                setDismissible()
                // A summary of 0 adds no subtitle; 0 is the checkedSummary default in
                // onCheckedChangeRequirePro.
                if (summary != 0) setSubtitle(summary)
                setPurchaseManager(appCore.purchaseManager)
                setCheckable(false)
            }
            false
        }
    }
}
