/*
 * Runs, as the content callback of an action sheet dialog, a coroutine that plays a loading
 * animation, gets a location, resolves it to an address on the IO dispatcher and shows the
 * resulting name in the header before dismissing the dialog. The location and its address are
 * handed to the weather manager held by the parent. When no location comes back, the header shows
 * an unknown-location error string instead. Each step is strictly sequenced: every fade is awaited
 * before the next view change, with fixed delays between them.
 */
package app.launcher

import android.location.Address
import android.location.Location
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import com.airbnb.lottie.LottieAnimationView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Receives the dialog and its content view, and launches its work in the dialog's own coroutine
 * scope.
 */
internal class DialogLocationLambda(val parent: RequestLocationDialogLambda) : (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, content: View) {
        dialog.coroutineScope.launch {
            // Waits 600 ms before looking up the views and starting the animation.
            delay(600)
            val animationView: LottieAnimationView = content.findViewById(R.id.animation_view)
            val headerTextView: TextView = content.findViewById(R.id.header_text_view)
            animationView.setAnimation(R.raw.loading_animation)
            animationView.playAnimation()
            ViewAnimations.fadeInLong(animationView).awaitAnimatorEnd()
            val weatherManager = parent.weatherManager
            // The location is held in an AtomicReference because the same reference is passed to
            // LocationAddressCoroutine, which runs on the IO dispatcher.
            val location = AtomicReference<Location?>()
            location.set(weatherManager.checkLocationPermissionAndOpenRequestLocationDialog(parent.dialogRef))
            var locationName: String? = null
            val currentLocation = location.get()
            if (null != currentLocation) {
                // The dynamic flag is copied from the parent before the address lookup starts.
                weatherManager.isLocationDynamic = parent.isDynamic
                val address: Address? = withContext(Dispatchers.IO, LocationAddressCoroutine(this@DialogLocationLambda, location))
                // With an address the manager saves it; without one it receives the raw location
                // instead.
                if (null != address) {
                    weatherManager.saveAddressLocation(address)
                } else {
                    weatherManager.onLocationChanged(currentLocation)
                }
                // Fall back to the raw coordinates when the address gives no name
                locationName = address?.let { formatAddressLocation(it) }
                    ?: weatherManager.formatCoordinates(Coordinates(currentLocation))
            }
            delay(600)
            ViewAnimations.fadeOut(animationView).awaitAnimatorEnd()
            animationView.visibility = View.GONE
            animationView.cancelAnimation()
            // locationName stays null only when no location came back, so the error text is shown.
            headerTextView.text = locationName ?: dialog.controller.getText(R.string.error_unknown)
            ViewAnimations.fadeIn(headerTextView).awaitAnimatorEnd()
            // The name stays visible for 2000 ms before the dialog closes.
            delay(2000)
            dialog.dismiss()
        }
    }
}
