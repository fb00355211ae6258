package dralalio.launcher.widget

import android.annotation.TargetApi
import android.appwidget.AppWidgetProviderInfo
import android.os.Build
import app.launcher.LauncherSettings
import dralalio.launcher.core.AppComponent

/**
 * From Android 8 on the system can list the widget providers of one package directly.
 */
@TargetApi(Build.VERSION_CODES.O)
class WidgetManagerAPI26(app: AppComponent) : WidgetManager(app) {

    override fun getInstalledProviders(settings: LauncherSettings?): List<AppWidgetProviderInfo> {
        // Without settings, the base class lists the providers.
        if (settings == null) return super.getInstalledProviders(null)
        // Only the providers of the settings' package and user.
        return appWidgetManager.getInstalledProvidersForPackage(settings.packageName, settings.user)
    }
}
