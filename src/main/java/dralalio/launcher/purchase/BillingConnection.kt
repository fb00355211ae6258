/*
 * Keeps a BillingClient connected and calls onConnected once it is ready. tryConnect starts a
 * single guarded coroutine that calls startConnection inside a retry helper. The client reports
 * setup through a listener callback, so onBillingSetupFinished pushes each result into a channel
 * that the coroutine suspends on. A disconnect schedules another tryConnect after a delay, and
 * each run ends by logging a success or failure analytics event chosen from isReady.
 */
package dralalio.launcher.purchase

import app.launcher.Analytics
import app.launcher.EventLogger
import app.launcher.ValueProvider
import app.launcher.logError
import dralalio.launcher.util.BRException
import dralalio.launcher.util.LauncherUtil
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BillingConnection(
    private val scope: CoroutineScope,
    private val billingClient: BillingClient,
    private val analytics: Analytics,
    private val onConnected: ValueProvider<Unit>,
) : BillingClientStateListener {

    // Results of startConnection, consumed by tryConnect
    private val purchaseUpdates = Channel<BillingResult>(Channel.UNLIMITED)

    /**
     * Waits 8000 ms after the service drops before reconnecting; the connecting flag still blocks
     * this if a run is already active.
     */
    override fun onBillingServiceDisconnected() {
        scope.launch {
            delay(8000)
            tryConnect()
        }
    }

    /**
     * trySend on an unlimited channel never suspends, so this callback returns at once and the
     * waiting coroutine takes the result with receive.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        purchaseUpdates.trySend(billingResult)
    }

    /**
     * Lets concurrent tryConnect calls start only one connection coroutine; that coroutine clears
     * it when it finishes.
     */
    private val connecting = AtomicBoolean(false)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so purchaseUpdates
     * and connecting are already set here; moving this block above them would leave them unset
     * when tryConnect runs.
     */
    init {
        tryConnect()
    }

    fun tryConnect() {
        // Skips when the client is ready or another run holds the flag; getAndSet checks and
        // claims the flag in one atomic step.
        if (!billingClient.isReady && !connecting.getAndSet(true)) {
            scope.launch {
                LauncherUtil.retryBillingOperation(times = 6, initialDelay = 4000) { i ->
                    when {
                        billingClient.isReady -> onConnected()
                        else -> {
                            val message = "Trying to start connection (attempt #$i)"
                            billingClient.startConnection(this@BillingConnection)
                            // Suspends until onBillingSetupFinished delivers the outcome of the
                            // startConnection call above.
                            val result = purchaseUpdates.receive()
                            when (result.responseCode) {
                                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                                    describeBillingResult(result)
                                }
                                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                                    describeBillingResult(result)
                                }
                                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                                    describeBillingResult(result)
                                }
                                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                                    throw BRException(result)
                                }
                                BillingClient.BillingResponseCode.OK -> {
                                    onConnected()
                                }
                                else -> {
                                    // Codes not listed above are logged before the exception is
                                    // thrown, unlike SERVICE_DISCONNECTED, which is thrown without
                                    // logging.
                                    throw BRException(result).also { it.logError() }
                                }
                            }
                        }
                    }
                }

                // Evaluated after the retry helper returns, so the event reflects the client's
                // final state rather than any single attempt.
                val event = when {
                    billingClient.isReady -> "billing_connection_successful"
                    else -> "billing_connection_failed"
                }
                analytics.logEvent(event)
                connecting.set(false)
            }
        }
    }

    companion object
}
