/*
 * Reports whether the device has a usable network and lets callers suspend until one appears.
 * isConnected picks its check by SDK level. awaitConnectionOn returns at once when that check
 * passes; otherwise it registers a network callback on the given looper and unregisters it if the
 * coroutine is cancelled. openNetworkSettings sends the user to system network settings.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Looper
import android.provider.Settings
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Utility that allows suspension until network is available.
 */
class ConnectivityMonitor(val context: Context) {

    /**
     * Looked up on first use, so constructing the monitor does no service lookup.
     */
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Suspend until connection is available.
     */
    suspend fun awaitConnection() {
        LauncherUtil.checkMainThread()
        awaitConnectionOn(Looper.getMainLooper())
    }

    /**
     * Get current connected (or connecting) state.
     */
    /** True while there is no connection to fetch over. */
    fun isBusy(): Boolean = !isConnected()

    /**
     * A null active network or missing capabilities yields false; on the older branch only Wi-Fi,
     * mobile and Ethernet count, so a Bluetooth network, for example, returns false.
     */
    fun isConnected(): Boolean = if (SdkVersionFlags.isAtLeastMarshmallow) {
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    } else {
        connectivityManager.activeNetworkInfo
            ?.let {
                when(it.type) {
                    TYPE_WIFI, TYPE_MOBILE, TYPE_ETHERNET -> true
                    else -> false
                }
            } ?: false
    }

    /**
     * Open settings so the user can configure network.
     */
    fun openNetworkSettings() {
        @Suppress("Deprecation")
        val intent = Intent(
            if(SdkVersionFlags.isAtLeastAndroid10) Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else Settings.ACTION_WIFI_SETTINGS
        )

        if(!SdkVersionFlags.isAtLeastAndroid10) {
            intent.addTaskFlags(true)
        }
        else {
            // Needed because the context need not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    /**
     * Suspends only when isConnected fails; the request matches any network with internet
     * capability, and resuming is left to ConnectivityCallback, which gets the continuation, this
     * monitor and the looper.
     */
    suspend fun awaitConnectionOn(looper: Looper) = if(!isConnected()) {
        suspendCancellableCoroutine<Unit> { cont ->
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            val callback = ConnectivityCallback(cont, this, looper)
            connectivityManager
                .registerNetworkCallback(request, callback)

            cont.invokeOnCancellation {
                try {
                    connectivityManager.unregisterNetworkCallback(callback)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
    }
    else {
        // already connected
        Unit
    }
}
