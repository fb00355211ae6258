/*
 * A one-shot network callback that wakes a suspended coroutine. When the system reports a network,
 * the work moves to the looper's thread, the callback removes itself, and the waiting continuation
 * resumes once.
 */
package app.launcher

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes [continuation] (on [looper]) once a network with internet access is available, then unregisters. */
class ConnectivityCallback(
    private val continuation: CancellableContinuation<Unit>,
    private val monitor: ConnectivityMonitor,
    looper: Looper
) : ConnectivityManager.NetworkCallback() {

    private val handler = Handler(looper)

    override fun onAvailable(network: Network) {
        handler.post {
            try {
                (monitor.context.getSystemService(ConnectivityManager::class.java)).unregisterNetworkCallback(this)
            } catch (e: IllegalArgumentException) {
                ErrorReporter.recordException(e)
            }
            // isActive is false once the continuation is resumed or cancelled, so a later
            // onAvailable or a cancelled waiter resumes nothing.
            if (continuation.isActive) continuation.resume(Unit)
        }
    }
}
