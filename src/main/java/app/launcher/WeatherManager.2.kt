package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class WeatherManager() {
    object DialogSetupFunction : Function1<ActionDialog.Builder, Unit> {
        override fun invoke(builder: ActionDialog.Builder) {
            setupDialog(builder)
        }

        fun setupDialog(builder: ActionDialog.Builder) {
            builder.title(R.string.dialog_weather_location_title)
            builder.message(R.string.error_no_network)
            builder.positiveButton(R.string.button_okay)
        }
    }

    class LocationFailureForwarder(private val continuation: Continuation<Any>) :
            com.google.android.gms.tasks.OnFailureListener {
        override fun onFailure(e: Exception) {
            continuation.resumeWith(Result.failure(e))
        }
    }

    inner class DialogBuilder(private val ref: WeakReference<Any>) {
        inner class LocationChoiceClickHandler : Function2<ActionSheetDialog, View, Unit> {
            override fun invoke(dialog: ActionSheetDialog, view: View) {
                onClick(dialog, view)
            }

            fun onClick(dialog: ActionSheetDialog, view: View) {
                checkLocationServicesAndFetch(ref)
            }
        }
    }

    // Resolves the address at the chosen location's coordinates.
    inner class FixedLocationAddressCoroutine(private val location: Coordinates) :
            suspend (CoroutineScope) -> Any? {
        override suspend fun invoke(scope: CoroutineScope): Any? {
            return getAddress(location.latitude, location.longitude)
        }
    }

    // Looks up the addresses matching the entered query.
    inner class FixedLocationAddressesCoroutine(private val query: String) :
            suspend (CoroutineScope) -> Any? {
        override suspend fun invoke(scope: CoroutineScope): Any? {
            return getAddresses(query)
        }
    }
}
