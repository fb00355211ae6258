/*
 * Exercises the settings screens. Each test starts home, opens settings through openSettings,
 * clicks rows by title, and checks the stored preferences, the started intents or what home shows.
 * header reads the title of the screen on top of the settings container, and the two View
 * extensions find views by their text. Some tests write preferences or database rows first, so the
 * setting or review finds data already there.
 */
package dralalio.launcher.settings

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.DataCollectionArbiter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.WallpaperManagerShadow
import dralalio.launcher.settings.SettingsTestSupport.clickRow
import dralalio.launcher.settings.SettingsTestSupport.openSettings
import dralalio.launcher.settings.SettingsTestSupport.rowTitled
import dralalio.launcher.settings.SettingsTestSupport.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.rowWithText
import android.preference.PreferenceManager
import dralalio.launcher.scrollbar.ScrollbarView
import android.provider.Settings
import android.widget.SeekBar
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {

    /** The header of the settings screen shown on top. */
    private fun header(settings: SettingsActivity): String {
        // Screens stack in the container, and the last child is the one pushed most recently.
        val container = settings.container
        val screen = container.getChildAt(container.childCount - 1)
        return screen.findViewById<TextView>(R.id.header_text_view).text.toString()
    }

    /**
     * Depth-first search in child order that returns the first SeekBar found, or null if there is
     * none.
     */
    private fun findSeekBar(view: View): SeekBar? = when (view) {
        is SeekBar -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSeekBar(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun longPressOnTheSearchButtonOpensTheSettingsAtTheirRoot() {
        val settings = openSettings(startHome())
        // the root lists its sections and the pro entry, under the title of the free version
        val shown = texts(settings.container)
        assertTrue(shown.containsAll(listOf("Features", "Look", "Launcher Pro", "Help", "Community", "Advanced")))
        assertEquals("Free version\nSettings", header(settings))
    }

    @Test
    fun eachSectionOpensFromTheRootAndBackReturnsToIt() {
        val settings = openSettings(startHome())
        val root = header(settings)
        // Each section must show its own title, and back must restore the root's title. settle
        // lets the transition finish before the header is read.
        for (section in listOf("Features", "Look", "Community", "Advanced")) {
            clickRow(settings, section)
            assertEquals(section, header(settings))
            @Suppress("DEPRECATION") settings.onBackPressed()
            settle()
            assertEquals(root, header(settings))
        }
        // a screen inside a section: the licenses open from Advanced, and back returns to Advanced
        clickRow(settings, "Advanced")
        clickRow(settings, "Open source licenses")
        assertEquals("Open source licenses", header(settings))
        @Suppress("DEPRECATION") settings.onBackPressed()
        settle()
        assertEquals("Advanced", header(settings))
    }

    @Test
    fun theHideAlphabetSwitchStoresItsPreferenceAndHomeHidesTheScrollbar() {
        val home = startHome()
        val settings = openSettings(home)
        clickRow(settings, "Look")
        val row = clickRow(settings, "Hide alphabet")

        // The default is false, so the assertion fails unless the switch actually stored true.
        assertTrue(home.appComponent.preferences.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false))
        // home, showing its page, takes the scrollbar away (it takes no touches) and keeps showing its list
        assertEquals(false, home.appComponent.scrollBar.dragging().value)
        val scrollView = home.findViewById<ScrollbarView>(R.id.scroll_view)
        assertFalse(scrollView.scrollbarEnabled)
        assertTrue(homeList(home).isShown)
    }

    @Test
    fun aHiddenAlphabetStaysHiddenOnHomeAfterARestartButTheAppListKeepsIt() {
        installApp("com.example.notes", "Notes")
        // commit writes synchronously, so home reads the value when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", true).commit()
        val home = startHome()
        val scrollView = home.findViewById<ScrollbarView>(R.id.scroll_view)
        assertFalse(scrollView.scrollbarEnabled)

        // the list of all apps has its alphabet
        tap(home.findViewById(R.id.large_fab))
        waitUntil { rowWithText(home, "Notes") != null }
        assertTrue(scrollView.scrollbarEnabled)
    }

    @Test
    fun theIconSizeSeekBarStoresThePickedValue() {
        val home = startHome()
        val settings = openSettings(home)
        clickRow(settings, "Look")
        val row = rowTitled(settings, "Icon size")
        val seekBar = findSeekBar(row)!!
        // a finger drags the thumb to the far end
        val y = seekBar.height / 2f
        val time = SystemClock.uptimeMillis()
        // The finger goes down near the left end, moves through the middle to one pixel before the
        // right edge, and lifts there.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, y, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, seekBar.width / 2f, y, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, seekBar.width - 1f, y, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, seekBar.width - 1f, y, 0))
        settle()

        // The default of -2 makes the assertion fail if nothing was stored.
        assertEquals(6, home.appComponent.preferences.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", -2))
    }

    @Test
    fun switchLauncherInAdvancedStartsTheSystemsHomeChooser() {
        val home = startHome()
        val settings = openSettings(home)
        clickRow(settings, "Advanced")
        clickRow(settings, "Switch launcher")

        // nextStartedActivity takes the next intent the application has started.
        val started = shadowOf(home.application).nextStartedActivity
        assertEquals(Settings.ACTION_HOME_SETTINGS, started.action)
    }

    @Test
    fun theCommunityLinksStartTheirViewIntents() {
        val home = startHome()
        val settings = openSettings(home)
        clickRow(settings, "Community")
        // Each click must start one activity. The intents come out in click order, each joined as
        // action plus data.
        val opened = listOf("Twitter", "Reddit", "Discord").map { title ->
            clickRow(settings, title)
            shadowOf(home.application).nextStartedActivity.let { it.action + " " + it.dataString }
        }
        assertEquals(listOf(
            "android.intent.action.VIEW https://twitter.example/launcher",
            "android.intent.action.VIEW https://reddit.example/r/launcher",
            "android.intent.action.VIEW https://discord.example/launcher"), opened)
    }

    @Test
    fun theUsageReviewListsTheMostLaunchedApps() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        installApp("com.example.maps", "Maps")
        val home = startHome()
        val component = home.appComponent
        // a user of the launcher since 2020, who opened Maps three times, Notes twice and Alarm once that year
        component.preferences.edit().putLong("dralalio.launcher.key.FIRST_START_TIME", 1577836800000L).commit()
        val db = component.database.openHelper.writableDatabase
        val ids = HashMap<String, Int>()
        // Maps package names to App ids so the Oc rows can point at those apps.
        db.query("SELECT package_name, id FROM App").use { while (it.moveToNext()) ids[it.getString(0)] = it.getInt(1) }
        var date = 1590000000000L
        for ((pkg, times) in listOf("com.example.maps" to 3, "com.example.notes" to 2, "com.example.alarm" to 1)) {
            // date++ gives each of the six rows its own date. Item type 0 is what the apps' rows
            // use here.
            repeat(times) { db.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) VALUES (?, ?, 0, 0)", arrayOf<Any>(date++, ids[pkg]!!)) }
        }
        val settings = openSettings(home)
        clickRow(settings, "Your 2020 in review")
        // home stays started under the test, so the dialog manager shows the review in home's dialog host
        waitUntil { home.findViewById<View>(R.id.usage_counter) != null }
        // The counter shows the sum of launches, 3 + 2 + 1 = 6.
        assertTrue(texts(home.container).contains("6"))
        tap(home.container.findViewWithText("Top apps"))
        waitUntil { texts(home.container).contains("1. Maps") }
        val shown = texts(home.container)
        // Takes the texts after the heading and drops empty ones. Expected order is by launch
        // count, highest first.
        val top = shown.subList(shown.indexOf("Your top apps of 2020") + 1, shown.size).filter { it.isNotEmpty() }
        assertEquals(listOf("1. Maps", "Opened 3 times", "2. Notes", "Opened 2 times", "3. Alarm", "Opened 1 times"), top)
    }

    @Test
    fun hideFavoriteLabelsHidesTheLabelsOfTheFavoritesOnHome() {
        installApp("com.example.notes", "Notes")
        val home = startHome()
        // Notes made a favorite from its details in the list of all apps
        tap(home.findViewById(R.id.large_fab))
        waitUntil { rowWithText(home, "Notes") != null }
        assertTrue(rowWithText(home, "Notes")!!.performLongClick())
        waitUntil { home.findViewById<View>(R.id.info_button) != null }
        var option = home.container.findViewWithText(home.getString(R.string.app_options_favorite))
        // The option's text view may not take clicks itself, so the loop climbs parents until one
        // has a click listener.
        while (!option.hasOnClickListeners()) option = option.parent as View
        tap(option)
        @Suppress("DEPRECATION") home.onBackPressed()
        // The favorite row is searched for afresh on every call because home's list rebuilds its
        // children.
        val label = { (0 until homeList(home).childCount).map { homeList(home).getChildAt(it).findViewById<TextView?>(R.id.header_text_view) }
            .firstOrNull { it?.text?.toString() == "Notes" } }
        assertTrue(waitUntil { label()?.visibility == View.VISIBLE })

        val settings = openSettings(home)
        clickRow(settings, "Look")
        clickRow(settings, "Hide favorite labels")
        // The label turns INVISIBLE rather than GONE.
        assertTrue(waitUntil { label()?.visibility == View.INVISIBLE })
    }

    @Test
    fun theAnalyticsDialogDisablesAndEnablesCollection() {
        val home = startHome()
        val settings = openSettings(home)
        clickRow(settings, "Advanced")
        // Crashlytics' own switch
        val crashlytics = ReflectionHelpers.getField<DataCollectionArbiter>(
            ReflectionHelpers.getField(FirebaseCrashlytics.getInstance(), "core"), "dataCollectionArbiter")
        for ((button, enabled) in listOf("Disable" to false, "Enable" to true)) {
            clickRow(settings, "Analytics")
            waitUntil { texts(home.container).contains(home.getString(R.string.dialog_analytics_text)) }
            // The last match is used because home may show the same button text elsewhere.
            tap(home.container.lastViewWithText(button))
            settle()
            // The default is the opposite of the expected value, so a missing key fails the
            // assertion.
            assertEquals(enabled, home.appComponent.preferences.getBoolean("dralalio.launcher.key.ANALYTICS", !enabled))
            assertEquals(enabled, crashlytics.isAutomaticDataCollectionEnabled)
        }
    }

    /** The topmost view that shows [text] (a button of the dialog over home). */
    private fun View.lastViewWithText(text: String): View {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case. The
        // filter below keeps only exact matches, and last throws if there are none.
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.last { (it as TextView).text.toString() == text }
    }

    private fun View.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // Takes the first match, which may only contain the text. It throws when nothing matches.
        return found.first()
    }
}
