package app.launcher

import android.app.Activity
import android.content.Intent
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.LauncherUtil
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WeatherManager {
    companion object {
        const val LOCATION_PERMISSION_RESULT_CODE = 5403
        const val KEY_WEATHER_ENABLED = "dralalio.launcher.key.WEATHER_ENABLED"
    }

    private class RemoveListenerOnCancel(private val hub: ActivityEventHub, private val listener: PermissionResultListener) : (Throwable?) -> Unit {
        override fun invoke(e: Throwable?) {
            hub.removeListener(listener)
        }
    }

    class PermissionResultListener(
        private val hub: ActivityEventHub,
        private val continuation: CancellableContinuation<Boolean>
    ) : ActivityEventHub.ActivityListener {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ): Boolean {
            val result = when (requestCode) {
                LOCATION_PERMISSION_RESULT_CODE -> true
                else -> false
            }
            hub.removeListener(this)
            continuation.resume(result)
            return result
        }

        override fun onPermissionResult(
            activity: Activity,
            requestCode: Int,
            permission: String,
            granted: Boolean
        ): Boolean = false
    }

    private inner class OpenLocationChooserCoroutine(
        private val weakActivity: WeakReference<Activity>
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            val hasGooglePlayServices = withContext(Dispatchers.Default) {
                LauncherUtil.isGooglePlayServicesAvailable(context)
            }

            host.controller.invoke(SelectionDialog<Boolean>(host) {
                setTitle(R.string.dialog_weather_location_title)
                addHeader(R.string.weather_location_notice)

                if (hasGooglePlayServices) {
                    singleSelection(true, R.string.weather_location_automatic)
                }
                singleSelection(false, R.string.weather_location_fixed)
                // Preselect the current mode once a location has been set
                if (this@WeatherManager.getLocation() != null) {
                    updateSelection(this@WeatherManager.isLocationDynamic())
                }

                configureSelection(
                    singleSelection = true,
                    onSelection = { isDynamic ->
                        if (isDynamic) {
                            checkLocationPermissionAndOpenRequestLocationDialog(weakActivity, goBackOnCancel = true)
                        } else {
                            showLocationServicesDialog(weakActivity)
                        }
                    }
                )
            })
        }
    }

    private inner class HelpTextBuilder {
        private inner class DialogFlagsCallback : (ActionSheetDialog) -> Unit {
            override fun invoke(dialog: ActionSheetDialog) {
                host.dialogFlags.setFlags(1L shl 10)
            }
        }

        private inner class SaveWeatherEnabledCallback : (ActionSheetDialog, Boolean) -> Unit {
            override fun invoke(dialog: ActionSheetDialog, enabled: Boolean) {
                preferences.edit {
                    putBoolean(KEY_WEATHER_ENABLED, enabled)
                }

                if (enabled && !hasLocationPermission()) {
                    showLocationDialog()
                }
            }
        }
    }
}
