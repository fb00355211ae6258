package dralalio.launcher.notification

import app.launcher.PackageUser
import kotlinx.coroutines.CoroutineScope

/** Forwards [settings] to the running listener, if there is one. */
internal class AddCustomSmartActionsLambda(
    private val settings: PackageUser,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing when no listener instance is running; the scope is unused.
        NotificationListener.getInstance()?.addCustomSmartActions(settings)
    }
}
