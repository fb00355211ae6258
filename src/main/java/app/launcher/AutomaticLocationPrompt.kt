package app.launcher

import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference
import weather.WeatherManager

/**
 * Otomatik konum için, konum yüklenirken gösterilen iletişim kutusunu kurar.
 */
internal class AutomaticLocationPrompt(
    val host: LocationListAdapter,
    val reference: WeakReference<BaseActivity>,
    val showLocationServices: Boolean
) : (ActionDialog.Builder) -> Unit {

    /**
     * LocationListAdapter is itself a WeatherManager, so the adapter is exposed under that type.
     */
    val weatherManager: WeatherManager
        get() = host

    val dialogRef: WeakReference<BaseActivity>
        get() = reference

    /** Whether the location follows the device from now on (else it is taken once). */
    val isDynamic: Boolean
        get() = showLocationServices

    override fun invoke(builder: ActionDialog.Builder) {

        builder.setTitle(R.string.weather_location_automatic)

        // DialogLocationLambda gets this prompt, giving it the manager, reference and mode flag
        // defined here.
        builder.setContent(
            R.layout.dialog_content_loading_location,
            DialogLocationLambda(this)
        )
    }
}
