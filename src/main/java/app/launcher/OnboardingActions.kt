package app.launcher

import android.view.View

// The actions of the onboarding prompt rows (OnboardingFlags)

/** "More" on the calendar events prompt: the dialog that explains and switches the home events */
object CalendarAction : (ActionRow, View) -> Unit {
    override fun invoke(row: ActionRow, view: View) {
        val core = row.core
        // Reads false when the key was never written.
        val isEnabled = core.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
        // The dialog is told whether it may switch the events, which is true only with the
        // unlocked purchase.
        val canToggle = core.purchaseManager.getPurchaseState().isUnlocked()
        // The current switch state is passed in so the dialog opens showing it.
        core.dialogManager.show(p = AgendaPreviewDialog(core.controller2, canToggle, isEnabled))
    }
}

/** "Show me how" on the weather prompt: the weather dialog */
object WeatherAction : (ActionRow, View) -> Unit {
    override fun invoke(row: ActionRow, view: View) {
        row.core.dialogManager.show(p = HelpTextBuilder(row.core.weather))
    }
}

/** "Sure" on the prompt to tidy the app list: the page to pick the apps to hide */
class HideAppsAction(private val parent: ActionRow.ItemHost) : (ActionRow, View) -> Unit {
    override fun invoke(row: ActionRow, view: View) {
        // Nothing changes if the hidden-apps page is already the current screen.
        parent.core.modelManager.setCurrentScreenIfDifferent(HiddenAppsPage(parent.core))
    }
}

/** "Enable" on the notifications prompt: the notification access onboarding */
class NotificationAction(private val parent: ActionRow.ItemHost) : (ActionRow, View) -> Unit {
    override fun invoke(row: ActionRow, view: View) {
        // Uses the host's core, not the row's, for this and the hide action alike.
        parent.core.notificationController.startOnboarding()
    }
}

/** The onboarding step that shows the alphabet scrollbar's handles (a [dralalio.launcher.dialog.SelectionModel]'s action) */
object OpenAlphabetAction

/** The onboarding step that shows where the settings open (a [dralalio.launcher.dialog.SelectionModel]'s action) */
object OpenSettingsAction
