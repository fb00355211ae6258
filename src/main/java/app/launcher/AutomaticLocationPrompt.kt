package app.launcher

import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import java.lang.ref.WeakReference

/**
 * Otomatik konum için, konum yüklenirken gösterilen iletişim kutusunu kurar.
 */
internal class AutomaticLocationPrompt(
    val host: LocationListAdapter,
    val reference: WeakReference<Context>,
    val showLocationServices: Boolean
) : (ActionDialog.Builder) -> Unit {

    override fun invoke(builder: ActionDialog.Builder) {

        builder.setTitle(R.string.weather_location_automatic)

        builder.setContent(
            R.layout.dialog_content_loading_location,
            DialogLocationLambda(this)
        )
    }
}
