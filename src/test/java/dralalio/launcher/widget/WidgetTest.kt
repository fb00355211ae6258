package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {

    /** Installs [packageName] (labelled [label]) with one widget provider. */
    private fun installWidgetApp(packageName: String, label: String): AppWidgetProviderInfo {
        val activity = installApp(packageName, label)
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(packageName, "$packageName.Widget")
            providerInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.Widget"
                applicationInfo = activity.applicationInfo
                nonLocalizedLabel = "$label widget"
            }
            minWidth = 200
            minHeight = 100
            this.label = "$label widget"
        }
        shadowOf(AppWidgetManager.getInstance(context)).run {
            addInstalledProvider(info)
            addInstalledProvidersForProfile(Process.myUserHandle(), info)
        }
        return info
    }

    private fun clickableWithText(activity: HomeActivity, text: String): View? {
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(activity.window.decorView)
        while (view != null && !view.isClickable) view = view.parent as? View
        return view
    }

    @Test
    fun theWidgetPickerListsTheInstalledProvidersAndChoosingOneBindsItAsTheHomeWidget() {
        installWidgetApp("com.example.forecast", "Forecast")
        installWidgetApp("com.example.notes", "Notes")
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val activity = startHome()
        waitUntil { activity.findViewById<View>(R.id.clock) != null }
        activity.findViewById<View>(R.id.clock).performLongClick()
        val add = context.getString(R.string.pref_custom_widget_add)
        assertTrue(waitUntil { clickableWithText(activity, add) != null })
        clickableWithText(activity, add)!!.performClick()

        assertTrue(waitUntil { rowWithText(activity, "Notes") != null })
        // one row per app with widgets, under its letter
        assertEquals(listOf("F", "Forecast", "1 widget", "N", "Notes", "1 widget"),
            texts(homeList(activity)).filter { it.isNotEmpty() })
        rowWithText(activity, "Notes")!!.performClick()
        val feed = activity.appComponent.feeds.currentFeed
        assertTrue(waitUntil { feed.hasCurrent() })
        // the chosen provider got a widget id, and the home widget is that widget
        val bound = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName("com.example.notes", "com.example.notes.Widget"))
        assertEquals(1, bound.size)
        assertEquals(bound[0], (feed.current as ResizableWidgetCell).widgetId)
    }
}
