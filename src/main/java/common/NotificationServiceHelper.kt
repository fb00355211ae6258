package common

import android.content.Context
import android.service.notification.NotificationListenerService
import dralalio.launcher.notification.NotificationListener

/** Asks the system to bind the launcher's notification listener again. */
object NotificationServiceHelper {

    fun requestRebind(context: Context) {
        // Rebinds the component NotificationListener names, the launcher's own listener.
        NotificationListenerService.requestRebind(NotificationListener.getComponentName(context))
    }
}
