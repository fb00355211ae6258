/*
 * Drives the launcher's app details dialog end to end under Robolectric. Each test installs fake
 * apps, starts home and opens the list of all apps with the large button. It then long-presses a
 * row, works the dialog's options and checks home's list, the stored feeds or the intent the
 * launcher starts. The private helpers build on each other: allApps gives a home listing Notes and
 * Alarm, longPress opens the dialog that detailsDialog finds, and option and clickable search the
 * views over home for a tappable view by its text. Every step that changes the screen is followed
 * by a waitUntil on the view it expects, because dialogs and lists update after the tap returns.
 */
package app.launcher

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import dralalio.launcher.LauncherTestSupport.launchedOnPastDays
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDismissView
import dralalio.launcher.settings.SettingsTestSupport.clickRow
import dralalio.launcher.settings.SettingsTestSupport.openSettings
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class, AppDetailsLauncherAppsShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailsDialogTest {

    private fun string(id: Int) = context.getString(id)

    /** Home with Notes and Alarm installed, showing the list of all apps (once it lists both). */
    private fun allApps(): HomeActivity {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        val activity = startHome()
        // The large button opens the list of all apps. The wait passes only once both rows are
        // found, and the assertion fails the calling test if they never are.
        tap(activity.findViewById(R.id.large_fab))
        val listed = { rowWithText(activity, "Notes") != null && rowWithText(activity, "Alarm") != null }
        assertTrue(waitUntil(listed))
        return activity
    }

    /** Long-presses the home list's row of [text]: the details dialog opens. */
    private fun longPress(activity: HomeActivity, text: String): View {
        // performLongClick returns true only when a listener handled the press, so an unhandled
        // long press fails here rather than at the wait.
        assertTrue(rowWithText(activity, text)!!.performLongClick())
        // The wait's result is not asserted; the !! on the next line fails instead if the dialog
        // never appears.
        waitUntil { detailsDialog(activity) != null }
        return detailsDialog(activity)!!
    }

    /**
     * The dialog is found through its info button: from that view's root, recycler_view_2's parent
     * is taken as the dialog. The result is null whenever the info button is absent, and other
     * helpers use that to tell that the dialog has closed.
     */
    private fun detailsDialog(activity: HomeActivity): View? =
        activity.findViewById<View>(R.id.info_button)?.let { it.rootView.findViewById<View>(R.id.recycler_view_2)?.parent as View? }

    /** The view that reacts to taps and shows [text] (an option or a button of a dialog over home). */
    private fun clickable(view: View, text: String): View? {
        // Hidden views and the whole scroll_view subtree are skipped, so nothing under them can be
        // returned.
        if (view.visibility != View.VISIBLE || view.id == R.id.scroll_view) return null
        // Children are searched depth first in child order and the first match wins. A match
        // inside a child takes precedence over the group itself, so if a row and its button both
        // listen for taps and show the text, the button is returned.
        val inner = if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { clickable(view.getChildAt(it), text) } else null
        // A view qualifies only if it has a click listener and texts reports the text among its
        // contents.
        return inner ?: view.takeIf { it.hasOnClickListeners() && text in texts(it) }
    }

    /**
     * Searching from root_view reaches dialogs drawn over home as well as home's own rows.
     */
    private fun option(activity: HomeActivity, text: String): View? = clickable(activity.findViewById(R.id.root_view), text)

    /** Closes the dialog shown over home as a tap beside it does. */
    private fun tapBeside(activity: HomeActivity) {
        val root = activity.findViewById<ViewGroup>(R.id.root_view)
        // The last DialogDismissView child is the most recently added one, lying over the current
        // dialog; last throws if there is none.
        val dim = (0 until root.childCount).map { root.getChildAt(it) }.last { it is DialogDismissView }
        dim.performClick()
        // The dialog counts as closed once its info button leaves the window.
        waitUntil { activity.findViewById<View>(R.id.info_button) == null }
    }

    @Test
    fun aLongPressOnAnAppOpensItsDetailsWithItsOptions() {
        val activity = allApps()
        val dialog = longPress(activity, "Notes")

        // The header is an editable field that holds the app's label.
        assertEquals("Notes", dialog.findViewById<EditText>(R.id.header_text_view).text.toString())
        for (text in listOf(string(R.string.app_options_uninstall), string(R.string.app_options_favorite),
                string(R.string.app_options_app_list_blacklist_add))) {
            val row = option(activity, text)
            assertNotNull(text, row)
            // A positive height means each option was laid out, not just present in the tree.
            assertTrue(text, row!!.height > 0)
        }
        assertTrue(dialog.findViewById<View>(R.id.info_button).height > 0)
    }

    @Test
    fun addToFavoritesPutsTheAppAtTheTopOfHomeAndEditingTakesItOut() {
        val activity = allApps()
        longPress(activity, "Notes")
        // Add to favorites closes the dialog, and the wait on the info button holds the test until
        // it has gone.
        tap(option(activity, string(R.string.app_options_favorite))!!)
        waitUntil { activity.findViewById<View>(R.id.info_button) == null }

        // Back leaves the list of all apps for home itself, marked by the clock. Home then lists
        // only the favorite Notes, so Alarm is absent.
        activity.onBackPressed()
        assertTrue(waitUntil { activity.findViewById<View>(R.id.clock) != null && rowWithText(activity, "Notes") != null })
        assertNull(rowWithText(activity, "Alarm"))

        // "Edit favorites" opens the favorites page with Notes checked; unchecked and done, home lists it no more
        longPress(activity, "Notes")
        // The favorites page replaces home (the clock goes) and shows Notes' check box ticked; the
        // wait fails if either never happens.
        tap(option(activity, string(R.string.app_options_edit_favorites))!!)
        assertTrue(waitUntil { activity.findViewById<View>(R.id.clock) == null && checkBox(activity, "Notes")?.isChecked == true })
        // Tapping the row unchecks Notes, and the page then drops it from its rows.
        tap(rowWithText(activity, "Notes")!!)
        assertTrue(waitUntil { rowWithText(activity, "Notes") == null })
        // done with no favorites left: the page asks first ("Not now" leaves it so)
        tap(activity.findViewById(R.id.large_fab))
        assertTrue(waitUntil { option(activity, string(R.string.dialog_no_favorites_negative)) != null })
        tap(option(activity, string(R.string.dialog_no_favorites_negative))!!)
        assertTrue(waitUntil { activity.findViewById<View>(R.id.clock) != null })
        assertNull(rowWithText(activity, "Notes"))
        // Beyond the screen, the stored pinned feed must hold no item for Notes' package.
        assertTrue(activity.appComponent.feeds.pinnedFeed.items.none { it.container.packageName == "com.example.notes" })
    }

    /**
     * Null when the row is missing or has no compound_button.
     */
    private fun checkBox(activity: HomeActivity, text: String): CompoundButton? =
        rowWithText(activity, text)?.findViewById(R.id.compound_button)

    @Test
    fun renamingShowsTheNewNameAndAnEmptyNameBringsBackTheAppsOwn() {
        val activity = allApps()
        // Each Triple is (current label, new name, label expected afterwards). Notes is renamed
        // Memo, then Memo is cleared and the row shows Notes again.
        for ((from, to, shown) in listOf(Triple("Notes", "Memo", "Memo"), Triple("Memo", "", "Notes"))) {
            val header = longPress(activity, from).findViewById<EditText>(R.id.header_text_view)
            // After focus, the test waits in both rounds for the hint to read Notes, the app's own
            // label, before it changes the text.
            header.requestFocus()
            waitUntil { header.hint?.toString() == "Notes" }
            header.setText(to)
            // The new name is checked only after the dialog closes through the dim view beside it.
            tapBeside(activity)
            assertTrue(shown, waitUntil { rowWithText(activity, shown) != null })
        }
    }

    @Test
    fun uninstallStartsTheSystemsUninstallOfThePackage() {
        val activity = allApps()
        longPress(activity, "Notes")
        // The shadow records each activity the application starts. nextStartedActivity returns and
        // removes the next recorded one, so the start caused by this tap is the one checked.
        tap(option(activity, string(R.string.app_options_uninstall))!!)

        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, started.action)
        // The data URI's scheme-specific part is the bare package: package:com.example.notes gives
        // com.example.notes.
        assertEquals("com.example.notes", started.data!!.schemeSpecificPart)
    }

    @Test
    fun theInfoButtonStartsTheAppInfoOfThePackage() {
        val activity = allApps()
        val dialog = longPress(activity, "Notes")
        tap(dialog.findViewById(R.id.info_button))

        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // Here the whole data string is compared, scheme included.
        assertEquals("package:com.example.notes", started.dataString)
    }

    @Test
    fun hideTakesTheAppOffTheListAndTheHiddenAppsPageShowsItAgain() {
        val activity = allApps()
        longPress(activity, "Notes")
        // The first option opens a second choice, and that choice's own hide option must then be
        // tapped.
        tap(option(activity, string(R.string.app_options_app_list_blacklist_add))!!)
        assertTrue(waitUntil { option(activity, string(R.string.app_options_blacklist_add)) != null })
        tap(option(activity, string(R.string.app_options_blacklist_add))!!)
        // Only Notes leaves the list; Alarm stays.
        assertTrue(waitUntil { rowWithText(activity, "Notes") == null && rowWithText(activity, "Alarm") != null })

        // Settings > Features > Hidden apps: the page lists the hidden app only
        val settings = openSettings(activity)
        clickRow(settings, string(R.string.pref_category_features))
        clickRow(settings, string(R.string.category_blacklist))
        // Choosing Hidden apps closes settings and shows the hidden apps page on home, so the rows
        // below are read from the activity.
        assertTrue(settings.isFinishing)
        assertTrue(waitUntil { rowWithText(activity, "Notes") != null })
        assertNull(rowWithText(activity, "Alarm"))

        // its details dialog shows it again: it leaves the page and the app list lists it
        longPress(activity, "Notes")
        // Showing Notes again takes it off the hidden page, and widgetFeed must then hold no
        // items.
        tap(option(activity, string(R.string.app_options_blacklist_remove))!!)
        assertTrue(waitUntil { rowWithText(activity, "Notes") == null })
        assertTrue(activity.appComponent.feeds.widgetFeed.items.isEmpty())
        activity.onBackPressed()
        // From home, the large button reopens the list of all apps, which lists both apps again.
        tap(activity.findViewById(R.id.large_fab))
        assertTrue(waitUntil { rowWithText(activity, "Notes") != null && rowWithText(activity, "Alarm") != null })
    }

    /** Adds the app of [text] to the favorites from its details in the list of all apps. */
    private fun addToFavorites(activity: HomeActivity, text: String) {
        longPress(activity, text)
        tap(option(activity, string(R.string.app_options_favorite))!!)
        waitUntil { activity.findViewById<View>(R.id.info_button) == null }
    }

    /** The apps home shows, top to bottom. */
    private fun homeApps(activity: HomeActivity): List<String> {
        val list = homeList(activity)
        // Scrolling to the last item gets the rows at the end of the list laid out, so texts can
        // read the favorites below the most used apps. The filter keeps the order texts gives and
        // drops every other label.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        return texts(list).filter { it in listOf("Maps", "Notes", "Alarm") }
    }

    @Test
    fun homeShowsTheMostUsedAppsAboveTheFavoritesAndSmartSortOrdersTheFavoritesByUsage() {
        installApp("com.example.maps", "Maps")
        val activity = allApps()
        // Alarm is added before Notes, so the favorites' own order is Alarm, Notes.
        addToFavorites(activity, "Alarm")
        addToFavorites(activity, "Notes")
        activity.onBackPressed()
        // Maps and Notes were launched on each of the last three days; the minute's time tick ranks the apps
        for (pkg in listOf("com.example.maps", "com.example.notes")) launchedOnPastDays(activity, pkg, 3)
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        // Expected order: Maps comes first as a most used app, since it was launched but is no
        // favorite. The favorites follow by usage, with Notes (three days of launches) above Alarm
        // (none).
        assertTrue(waitUntil { homeApps(activity) == listOf("Maps", "Notes", "Alarm") })

        // Settings > Features > Smart sort, switched off: the favorites in their own order
        val settings = openSettings(activity)
        clickRow(settings, string(R.string.pref_category_features))
        clickRow(settings, string(R.string.pref_smart_sort))
        // With smart sort off, Maps stays on top and the favorites return to the order they were
        // added in, Alarm then Notes.
        assertTrue(waitUntil { homeApps(activity) == listOf("Maps", "Alarm", "Notes") })
    }

    @Test
    fun aFavoriteDraggedOnEditFavoritesKeepsItsNewPlaceOnHome() {
        val activity = allApps()
        addToFavorites(activity, "Notes")
        addToFavorites(activity, "Alarm")
        activity.onBackPressed()
        // Notes was added before Alarm, so the favorites show in that order before the drag.
        assertTrue(waitUntil { homeApps(activity) == listOf("Notes", "Alarm") })

        // "Edit favorites": Alarm's handle dragged one row up, then done
        longPress(activity, "Notes")
        tap(option(activity, string(R.string.app_options_edit_favorites))!!)
        assertTrue(waitUntil { activity.findViewById<View>(R.id.clock) == null && checkBox(activity, "Alarm") != null })
        val list = homeList(activity)
        val row = rowWithText(activity, "Alarm")!!
        val handle = row.findViewById<View>(R.id.button_touch_bounds)
        // x and y are the handle's centre in the list's coordinates: the handle's window position
        // minus the list's, plus half the handle's size. For example, a 48 px handle at (900, 520)
        // in a list at (0, 200) gives (924, 344).
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] - origin[0] + handle.width / 2f
        var y = at[1] - origin[1] + handle.height / 2f
        // Every event shares the down time t, and later events add their offsets to it.
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // up until the row is just above Notes' row
        val dy = (rowWithText(activity, "Notes")!!.top - 1 - row.top) / 8f
        for (step in 1..8) {
            y += dy
            // Each move is stamped 20 ms later and the main looper runs for 20 ms, so the clock
            // and the events advance together as in a real drag.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * step, MotionEvent.ACTION_MOVE, x, y, 0))
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
        // The drop comes at t + 300, after the last move at t + 160. Idling the looper then lets
        // the list settle before done is tapped.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper()
        tap(activity.findViewById(R.id.large_fab))
        // Back on home, the new order must hold: Alarm above Notes.
        assertTrue(waitUntil { activity.findViewById<View>(R.id.clock) != null && homeApps(activity) == listOf("Alarm", "Notes") })
    }
}
