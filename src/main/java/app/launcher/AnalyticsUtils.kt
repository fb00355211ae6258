package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.edit
import com.google.firebase.analytics.FirebaseAnalytics
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import java.util.UUID

/**
 * The usage event log: sends events to Firebase Analytics while the user allows it (the ANALYTICS
 * preference), and keeps the state of the notification access prompt.
 */
class AnalyticsUtils(private val context: Context, private val preferences: SharedPreferences) {

    private val firebase: FirebaseAnalytics? by lazy {
        try {
            FirebaseAnalytics.getInstance(context)
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            null
        }
    }

    val isEnabled: Boolean
        get() = preferences.getBoolean(KEY_ANALYTICS, true)

    fun logEvent(name: String, params: Bundle? = null) {
        if (!isEnabled) return
        firebase?.logEvent(name, params)
    }

    /** A tap on the entry [action] of a menu. */
    fun logTap(action: Any) {
        logEvent("tap_" + action.toString().lowercase())
    }

    fun logDialogChoice(name: String) = logEvent(name)

    /** Turns the event log on or off, as the user chose. */
    fun track(component: CoreComponent, enabled: Boolean) {
        component.preferences.edit { putBoolean(KEY_ANALYTICS, enabled) }
        firebase?.setAnalyticsCollectionEnabled(enabled)
    }

    /** The id this installation's events are sent under; made once and kept. */
    fun getAnalyticsId(): String {
        preferences.getString(KEY_ANALYTICS_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        preferences.edit { putString(KEY_ANALYTICS_ID, id) }
        firebase?.setUserId(id)
        return id
    }

    /** Explains the event log and lets the user turn it on or off. */
    fun showAnalyticsDialog(component: CoreComponent) {
        val enabled = isEnabled
        component.dialogManager.show {
            setTitle(R.string.dialog_analytics_title)
            setMessage(R.string.dialog_analytics_text)
            setPrimaryAction(if (enabled) R.string.button_disable else R.string.button_enable) { _, _ ->
                track(component, !enabled)
            }
        }
    }

    /** Whether the notification access prompt was answered ([seen]) and how. */
    fun setPromptSeen(seen: Boolean) {
        preferences.edit { putBoolean(KEY_NOTIFICATION_PROMPT_SEEN, seen) }
        logEvent(if (seen) "notif_access_prompt_accepted" else "notif_access_prompt_declined")
    }

    /** Lets the notification access prompt be shown again. */
    fun resetPrompt() {
        preferences.edit { remove(KEY_NOTIFICATION_PROMPT_SEEN) }
    }

    fun isPromptSeen(): Boolean = preferences.getBoolean(KEY_NOTIFICATION_PROMPT_SEEN, false)

    /** Logs that a dialog was put on the home screen; true when the log is on. */
    fun anyBackupActionRunning(): Boolean {
        logEvent("home_dialog_shown")
        return isEnabled
    }

    private companion object {
        const val KEY_ANALYTICS = "dralalio.launcher.key.ANALYTICS"
        const val KEY_ANALYTICS_ID = "dralalio.launcher.key.ANALYTICS_ID"
        const val KEY_NOTIFICATION_PROMPT_SEEN = "dralalio.launcher.key.NOTIFICATION_PROMPT_SEEN"
    }
}
