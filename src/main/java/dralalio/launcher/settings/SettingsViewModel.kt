/*
 * Holds settings-screen state: it applies mode defaults at construction, records the preference
 * behind the latest selection, forwards each selection to at most one registered listener, and
 * logs each distinct preference title to analytics once per instance; the notifier preference is
 * cancelled when the view model is cleared.
 */
package dralalio.launcher.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.launcher.BasePreference
import app.launcher.EventLogger
import app.launcher.ModeFlags
import app.launcher.NotifierPreference
import app.launcher.SettingsScreen
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.AppComponent

class SettingsViewModel(application: Application) : AndroidViewModel(application), IconSelectionListener {
    /**
     * Runs before the properties below are initialized, since Kotlin runs initializers in
     * declaration order.
     */
    init {
        ModeFlags.Defaults.applyMode(2)
        ModeFlags.Defaults.applyOption(4)
    }

    private val container: AppComponent = LauncherApplication.getComponent(application)
    /**
     * Titles already logged.
     */
    private val shownMessages = mutableSetOf<String>()
    private val notifier = NotifierPreference(container)
    var currentSession: BasePreference = notifier
        private set
    private var listener: IconSelectionListener? = null

    override fun onCleared() {
        super.onCleared()
        notifier.cancel()
    }

    fun setListener(ambient: IconSelectionListener) {
        listener = ambient
    }

    fun clearListener(ambient: IconSelectionListener) {
        // Clears only a matching listener, so an older listener detaching leaves a newer one
        // registered.
        if (listener == ambient) listener = null
    }

    override fun onItemSelected(item: SettingsScreen.PendingMove) {
        currentSession = item.holder
        listener?.onItemSelected(item)
        showMessageOnce(item.holder)
    }

    private fun showMessageOnce(preference: BasePreference) {
        // Preferences without a title are never logged.
        val title = preference.title ?: return
        if (title in shownMessages) return
        shownMessages += title
        container.analytics.logEvent(title)
    }
}
