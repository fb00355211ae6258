/*
 * Robolectric tests that drive the home screen's widget flow end to end. A fake app's widget
 * provider is registered with the shadowed AppWidgetManager. The picker is opened from the clock's
 * long-press dialog and a row is tapped. The widget id the manager allocated is then compared with
 * the current feed's ResizableWidgetCell and with the BaseWidget that the home list shows. Most
 * helpers find views by their visible text and climb to a clickable ancestor. Resize and alignment
 * tests restart HomeActivity after terminating the application, to check that values stored in the
 * Widget table are read back.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.app.Application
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Each test runs under Robolectric with WallpaperManagerShadow replacing the platform wallpaper
 * manager, and with native graphics mode so that drawing runs real graphics code instead of no-op
 * stubs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {

    /** Installs [packageName] (labelled [label]) with one widget provider, [widget] (labelled [widgetLabel]). */
    private fun installWidgetApp(packageName: String, label: String, widget: String = "Widget",
                                 widgetLabel: String = "$label widget"): AppWidgetProviderInfo {
        // The provider's applicationInfo is copied from this installed activity, so the widget
        // belongs to the same app whose label the picker groups it under.
        val activity = installApp(packageName, label)
        val info = AppWidgetProviderInfo().apply {
            // The component is "<package>.<widget>", for example com.example.notes.Widget. The
            // tests pass exactly this name to getAppWidgetIds to see which provider got bound.
            provider = ComponentName(packageName, "$packageName.$widget")
            providerInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.$widget"
                applicationInfo = activity.applicationInfo
                // The label is set as a non-localized label on the ActivityInfo and also on the
                // provider info, so no string resources are needed for the fake app.
                nonLocalizedLabel = widgetLabel
            }
            minWidth = 200
            minHeight = 100
            this.label = widgetLabel
        }
        // The provider is added both to the plain installed list and to the list for the current
        // user's profile, so a lookup through either path finds it.
        shadowOf(AppWidgetManager.getInstance(context)).run {
            addInstalledProvider(info)
            addInstalledProvidersForProfile(Process.myUserHandle(), info)
        }
        return info
    }

    /**
     * Searches depth-first in child order, skips any subtree that is not VISIBLE, and returns the
     * first TextView whose text matches exactly. It then climbs to the nearest clickable ancestor,
     * because the text usually sits inside a clickable row. The result is null if nothing matches
     * or no ancestor is clickable.
     */
    private fun clickableWithText(activity: HomeActivity, text: String): View? {
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(activity.window.decorView)
        // The safe cast ends the climb with null once the parent is no longer a View, at the top
        // of the hierarchy.
        while (view != null && !view.isClickable) view = view.parent as? View
        return view
    }

    /** Opens the widget picker from the at-a-glance tile's dialog (a long press on the clock, then "Add widget"). */
    private fun openWidgetPicker(activity: HomeActivity) {
        waitUntil { activity.findViewById<View>(R.id.clock) != null }
        activity.findViewById<View>(R.id.clock).performLongClick()
        // The label comes from resources, so the lookup matches whatever text the dialog actually
        // shows.
        val add = context.getString(R.string.pref_custom_widget_add)
        // The helper is called again after the wait because waitUntil reports only whether the
        // condition held, not the view it found.
        assertTrue(waitUntil { clickableWithText(activity, add) != null })
        clickableWithText(activity, add)!!.performClick()
    }

    /** The widget view the home list shows, if any. */
    private fun homeWidget(activity: HomeActivity): BaseWidget? {
        // Returns the first BaseWidget met in a depth-first walk of the home list, or null when
        // none is bound there.
        fun find(view: View): BaseWidget? = when (view) {
            is BaseWidget -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(homeList(activity))
    }

    /** Presses back (closing what is open on the way) until home shows its page. */
    private fun goBackHome(activity: HomeActivity) {
        // Presses back at most three times and stops as soon as the model reports its default
        // screen. If the default screen is still not reached after three presses, the method
        // returns without failing.
        val model = activity.appComponent.modelManager
        for (i in 0 until 3) {
            if (model.isAtDefaultScreen()) break
            activity.onBackPressed()
            waitUntil()
        }
    }

    /** Binds the Notes widget as the home widget through the picker and goes back home: the widget's id. */
    private fun addNotesWidgetToHome(activity: HomeActivity): Int {
        // Needs a "Notes" provider installed and binding allowed. Otherwise the wait for a current
        // feed cell fails its assertion.
        openWidgetPicker(activity)
        assertTrue(waitUntil { rowWithText(activity, "Notes") != null })
        rowWithText(activity, "Notes")!!.performClick()
        assertTrue(waitUntil { activity.appComponent.feeds.currentFeed.hasCurrent() })
        goBackHome(activity)
        // The feed's current cell is cast to ResizableWidgetCell. The returned id is the one the
        // home list must show before this helper returns.
        val id = (activity.appComponent.feeds.currentFeed.current as ResizableWidgetCell).widgetId
        assertTrue(waitUntil { homeWidget(activity)?.appWidgetId == id })
        return id
    }

    @Test
    fun theWidgetPickerListsTheInstalledProvidersAndChoosingOneBindsItAsTheHomeWidget() {
        // Two apps are installed so that the picker has to sort them and give each its own letter
        // header.
        installWidgetApp("com.example.forecast", "Forecast")
        installWidgetApp("com.example.notes", "Notes")
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val activity = startHome()
        openWidgetPicker(activity)

        assertTrue(waitUntil { rowWithText(activity, "Notes") != null })
        // one row per app with widgets, under its letter
        assertEquals(listOf("F", "Forecast", "1 widget", "N", "Notes", "1 widget"),
            texts(homeList(activity)).filter { it.isNotEmpty() })
        rowWithText(activity, "Notes")!!.performClick()
        val feed = activity.appComponent.feeds.currentFeed
        assertTrue(waitUntil { feed.hasCurrent() })
        // the chosen provider got a widget id, and the home widget is that widget
        val bound = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName("com.example.notes", "com.example.notes.Widget"))
        // Exactly one id was allocated for the Notes provider, so tapping the row bound the widget
        // once.
        assertEquals(1, bound.size)
        assertEquals(bound[0], (feed.current as ResizableWidgetCell).widgetId)
        // back home, the list shows that widget
        goBackHome(activity)
        assertTrue(waitUntil { homeWidget(activity)?.appWidgetId == bound[0] })
    }

    @Test
    fun anAppWithTwoWidgetsListsThemAndTheOneTappedIsBound() {
        installWidgetApp("com.example.notes", "Notes")
        // The same package gets a second provider named ListWidget and labelled "Notes list".
        // Tapping the app row then opens a list of its two widgets instead of binding at once.
        installWidgetApp("com.example.notes", "Notes", "ListWidget", "Notes list")
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val activity = startHome()
        openWidgetPicker(activity)
        assertTrue(waitUntil { rowWithText(activity, "Notes") != null })
        rowWithText(activity, "Notes")!!.performClick()
        assertTrue(waitUntil { rowWithText(activity, "Notes list") != null })
        rowWithText(activity, "Notes list")!!.performClick()
        val feed = activity.appComponent.feeds.currentFeed
        assertTrue(waitUntil { feed.hasCurrent() })
        val bound = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName("com.example.notes", "com.example.notes.ListWidget"))
        // Only the tapped ListWidget holds an id, and that id is the feed cell's.
        assertEquals(listOf((feed.current as ResizableWidgetCell).widgetId), bound.toList())
    }

    @Test
    fun refusingTheBindPermissionAddsNoHomeWidget() {
        // Binding is never allowed here, so the launcher has to ask the system through a bind
        // intent started for a result.
        installWidgetApp("com.example.notes", "Notes")
        val activity = startHome()
        openWidgetPicker(activity)
        assertTrue(waitUntil { rowWithText(activity, "Notes") != null })
        rowWithText(activity, "Notes")!!.performClick()
        waitUntil()
        // the system asks whether the launcher may bind the widget, and the user refuses
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.intent.action)
        // The cancelled result is delivered back to the activity as if the user had refused the
        // system dialog.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        waitUntil()
        assertFalse(activity.appComponent.feeds.currentFeed.hasCurrent())
    }

    @Test
    fun draggingTheWidgetHandleOfTheMoveDialogResizesTheHomeWidgetAndTheSizeStays() {
        installWidgetApp("com.example.notes", "Notes")
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val activity = startHome()
        addNotesWidgetToHome(activity)
        // Height of the widget in pixels before resizing, used as the baseline for both drags.
        val before = homeWidget(activity)!!.layoutParams.height

        activity.findViewById<View>(R.id.clock).performLongClick()
        val move = context.getString(R.string.pref_move_home_widget)
        assertTrue(waitUntil { clickableWithText(activity, move) != null })
        clickableWithText(activity, move)!!.performClick()
        // Waits until the handle has a non-zero height, because drag aims at the handle's vertical
        // centre.
        assertTrue(waitUntil { activity.findViewById<View>(R.id.resize_handle_widget)?.height ?: 0 > 0 })
        val handle = activity.findViewById<View>(R.id.resize_handle_widget)
        // A drag of 150 px down grows the widget. The later drag of 200 px up leaves a net change
        // of -50 px, so it ends smaller than the baseline.
        drag(handle, 150f)

        val cell = activity.appComponent.feeds.currentFeed.current as ResizableWidgetCell
        assertTrue(waitUntil { homeWidget(activity)!!.layoutParams.height > before })
        // dragged up, it gets smaller than it began
        drag(handle, -200f)
        assertTrue(waitUntil { homeWidget(activity)!!.layoutParams.height < before })
        // The home view's height matches the feed cell's height, so the cell and the view agree on
        // the size.
        assertEquals(cell.height, homeWidget(activity)!!.layoutParams.height)

        // leaving resize mode stores the new size: the next start shows the widget at that size
        (handle.parent as View).findViewById<View>(R.id.dismiss_view).performClick()
        val db = activity.appComponent.database.openHelper.readableDatabase
        // The database stores dp, truncated from pixels. For example, a 300 px cell at density 2.0
        // is stored as 150.
        val heightDp = (cell.height / activity.resources.displayMetrics.density).toInt()
        assertTrue(waitUntil { db.query("SELECT height FROM Widget").use { it.moveToFirst(); it.getInt(0) } == heightDp })
        activity.finish()
        (context as Application).onTerminate()
        // A new HomeActivity is built after onTerminate, so the size has to come from what was
        // stored.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(waitUntil { homeWidget(again)?.layoutParams?.height == cell.height })
    }

    /** Drags [handle] down by [dy] pixels with a finger. */
    private fun drag(handle: View, dy: Float) {
        // All event times are offsets from one down time. The x position stays at 10 and only y
        // moves.
        val time = android.os.SystemClock.uptimeMillis()
        val y = handle.y + handle.height / 2f
        fun event(action: Int, at: Float, t: Long) = android.view.MotionEvent.obtain(time, time + t, action, 10f, at, 0)
        handle.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_DOWN, y, 0))
        // Five moves, each a fifth of dy further, 200 ms apart. For dy 150 they land at +30, +60,
        // +90, +120 and +150, at 200 to 1000 ms, and the up follows at 1100 ms.
        for (i in 1..5) handle.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_MOVE, y + dy * i / 5, 200L * i))
        handle.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_UP, y + dy, 1100))
        waitUntil()
    }

    /** Taps the button or row that shows the string [res], once it is shown. */
    private fun press(activity: HomeActivity, res: Int) {
        // Looks up the label from its resource id, then waits for and clicks the clickable view
        // showing it, like openWidgetPicker does for "Add widget".
        val text = context.getString(res)
        assertTrue(waitUntil { clickableWithText(activity, text) != null })
        clickableWithText(activity, text)!!.performClick()
    }

    /** The position in the home list of the row that holds [view]. */
    private fun homeRow(activity: HomeActivity, view: View): Int {
        // Climbs from the view until its parent is the home list itself (an identity check), then
        // asks the list for that child's adapter position.
        var row = view
        while (row.parent !== homeList(activity)) row = row.parent as View
        return homeList(activity).getChildAdapterPosition(row)
    }

    @Test
    fun aNewHomeWidgetFillsTheScreenAtOnceAndAfterARestartAndReplacesTheClock() {
        installWidgetApp("com.example.notes", "Notes")
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val activity = startHome()
        addNotesWidgetToHome(activity)
        // The width before fill-screen is enabled, to compare with the widened width and with the
        // width after it is disabled again.
        val width = homeWidget(activity)!!.layoutParams.width

        // Long-pressing the widget's row opens its options. The loop first checks that resize and
        // replace-clock are both offered.
        assertTrue(homeWidget(activity)!!.widgetViewHolder!!.itemView.performLongClick())
        for (option in listOf(R.string.app_options_widget_resize, R.string.widget_replace_clock)) {
            assertTrue(waitUntil { clickableWithText(activity, context.getString(option)) != null })
        }
        press(activity, R.string.app_options_widget_fill_screen)
        press(activity, R.string.button_enable)
        assertTrue(waitUntil { homeWidget(activity)!!.layoutParams.width > width })
        val wide = homeWidget(activity)!!.layoutParams.width
        // the stored alignment, which the next start reads
        val alignment = { home: HomeActivity -> home.appComponent.database.openHelper.readableDatabase.query("SELECT alignment FROM Widget").use { it.moveToFirst(); it.getInt(0) } }
        // Enabling fill-screen stores alignment 1 in the Widget table. Disabling it later returns
        // the value to 0.
        assertTrue(waitUntil { alignment(activity) == 1 })
        activity.finish()
        (context as Application).onTerminate()
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // After the restart, the widget has the widened width straight away, read from the stored
        // alignment.
        assertTrue(waitUntil { homeWidget(again)?.layoutParams?.width == wide })

        assertTrue(homeWidget(again)!!.widgetViewHolder!!.itemView.performLongClick())
        press(again, R.string.app_options_widget_fill_screen)
        press(again, R.string.button_disable)
        assertTrue(waitUntil { homeWidget(again)!!.layoutParams.width == width })
        assertTrue(waitUntil { alignment(again) == 0 })

        // Replace clock: the widget shows above the clock at once
        assertTrue(homeWidget(again)!!.widgetViewHolder!!.itemView.performLongClick())
        press(again, R.string.widget_replace_clock)
        press(again, R.string.button_enable)
        // With replace-clock enabled, the widget's row has a lower adapter position than the
        // clock's row, so it shows above the clock.
        assertTrue(waitUntil { homeRow(again, homeWidget(again)!!) < homeRow(again, again.findViewById(R.id.clock)) })
    }

    @Test
    fun removingTheHomeWidgetFromItsOptionsTakesItOffHome() {
        installWidgetApp("com.example.notes", "Notes")
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val activity = startHome()
        addNotesWidgetToHome(activity)

        // The options are opened from the long-press on the row that holds the widget, like in the
        // fill-screen test.
        val row = homeWidget(activity)!!.widgetViewHolder!!.itemView
        assertTrue(row.performLongClick())
        press(activity, R.string.app_options_widget_remove)
        press(activity, R.string.button_okay)

        assertTrue(waitUntil { homeWidget(activity) == null })
        // Removal clears the feed's current cell as well as the view in the home list.
        assertTrue(!activity.appComponent.feeds.currentFeed.hasCurrent())
    }
}
