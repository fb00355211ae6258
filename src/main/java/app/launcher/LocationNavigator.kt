package app.launcher

import android.appwidget.AppWidgetProviderInfo
import androidx.core.content.edit
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.widget.SecondaryWidgetPreviewScreen

/** Forgets the weather location, and opens the screens a chosen entry leads to. */
class LocationNavigator(private val launcher: ServiceLocator) {

    /** Forgets the stored weather location; the next weather update asks for one again. */
    fun clear() {
        // The core-ktx edit block applies the changes asynchronously. All five keys go in one
        // edit, so a later read never sees only part of a location.
        launcher.preferences.edit {
            remove("dralalio.launcher.key.WEATHER_LOCATION_LAT")
            remove("dralalio.launcher.key.WEATHER_LOCATION_LONG")
            remove("dralalio.launcher.key.WEATHER_LOCATION_NAME")
            remove("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP")
            remove("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC")
        }
    }

    /** Opens the preview of the widget [providerInfo] of [item]. */
    fun onItemClick(providerInfo: AppWidgetProviderInfo, item: ItemInfo) {
        // This cast throws ClassCastException unless the locator is an AppComponent, which the
        // preview screen is built from.
        val app = launcher as AppComponent
        app.modelManager.setCurrentScreenIfDifferent(SecondaryWidgetPreviewScreen(app, item, listOf(providerInfo)))
    }
}
