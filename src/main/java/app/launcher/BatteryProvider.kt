/*
 * Listens for battery-changed broadcasts and turns each one into a percentage string and a
 * charging flag. Changed values go into a state flow, and a coroutine debounces them, stores them
 * in status and calls notifyListeners on the callback. onDetach unregisters the receiver and
 * onTick registers it again, with the registered flag making both idempotent. dispose cancels the
 * scope, removes the registry listener and unregisters.
 */
package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

class BatteryProvider(
    private val callback: AtAGlanceController,
    private val listenerRegistry: ListenerRegistry,
    private val context: Context
) : BroadcastReceiver(), ScrollbarCallback {
    private val scope: CoroutineScope = MainScope()
    private val statusFlow = stateFlowOf(BatteryStatus("", false))
    private val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    /**
     * Guards register and unregister, since unregisterReceiver on a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private var registered = false

    data class BatteryStatus(val percentage: String, val isCharging: Boolean)

    /**
     * Stays null until the first debounced value is collected.
     */
    var status: BatteryStatus? = null
        private set

    private fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    private fun register() {
        if (!registered) {
            context.registerReceiver(this, filter)
            registered = true
        }
    }

    init {
        this.register()
        listenerRegistry.addListener(this)
        // Runs on the main dispatcher, and values arriving within 400 ms of each other collapse to
        // the last one.
        scope.launch {
            // Forward the debounced status to the callback.
            statusFlow.debounce(BATTERY_DEBOUNCE_MS).collect { batteryStatus: BatteryStatus ->
                this@BatteryProvider.status = batteryStatus
                callback.notifyListeners()
            }
        }
    }

    override fun onDetach() {
        unregister()
    }

    fun dispose() {
        scope.cancel()
        listenerRegistry.removeListener(this)
        unregister()
    }

    override fun onTick(tick: Long) {
        register()
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // With level 3 and scale 4 this is 75.0f before toPercent, and missing extras default to
        // level 0 and scale 100.
        val percentage = (intent.getIntExtra("level", 0) * 100.0f / intent.getIntExtra("scale", 100)).toPercent()
        val intExtra: Int = intent.getIntExtra("status", -1)
        // A full battery counts as charging.
        val charging = intExtra == BatteryManager.BATTERY_STATUS_CHARGING || intExtra == BatteryManager.BATTERY_STATUS_FULL
        val newStatus = BatteryStatus(percentage = "$percentage%", isCharging = charging)
        if (statusFlow.value != newStatus) {
            statusFlow.value = newStatus
        }
    }

    companion object {
        private const val BATTERY_DEBOUNCE_MS = 400L
    }
}
