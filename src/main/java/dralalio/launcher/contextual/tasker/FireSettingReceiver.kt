package dralalio.launcher.contextual.tasker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.launcher.TaskerIntegration
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The fire side of the Locale / Tasker plug-in: the automation app sends the bundle the profile editor returned
 * (uuid, enable, components) and the profile goes on or off on home. Pro only: without pro nothing changes.
 */
class FireSettingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions sent to this receiver are ignored.
        if (intent.action != ACTION_FIRE_SETTING) return
        // A bundle that can't be read changes nothing.
        val state = TaskerIntegration.ProfileState.fromIntent(intent) ?: return
        val component = LauncherApplication.getComponent(context)
        // Checked before goAsync, so these early returns need no finish.
        if (!component.purchaseManager.proStatus().isPro()) return
        // goAsync keeps the broadcast alive past onReceive. The finally releases it even when
        // apply throws, so the receiver is not held until the system times it out.
        val pending = goAsync()
        component.launch(Dispatchers.Main) {
            try {
                component.modelManager.contextualManager().profileController().apply(state)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING"
    }
}
