/*
 * Tests the home's search field against the launcher's app model. It covers matching and ordering
 * of results, the rating card, slash commands typed as queries, the keyboard's search key, the
 * empty query's recent installs, and the /dumpusage report. Each test installs apps, waits with
 * appsLoaded until the model holds them, and then types into the field that openSearch returns.
 * Results are read through shown(), with framesUntil waiting frame by frame until the expected row
 * appears. Launches and toasts are checked through Robolectric's application and toast shadows.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.LauncherTestSupport.launchedOnPastDays
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.openSearch
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.framesUntil
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import java.util.concurrent.CopyOnWriteArraySet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Uses the same Robolectric setup as the other launcher UI tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {

    /**
     * The list's non-empty texts in order: app names, plus the rating card when it is shown.
     */
    private fun shown(activity: HomeActivity) = texts(homeList(activity)).filter { it.isNotEmpty() }

    /** Waits until the launcher's model holds the apps titled [titles] (it reads new apps in the background). */
    private fun appsLoaded(activity: HomeActivity, vararg titles: String) = assertTrue(waitUntil {
        // containsAll means other entries in the model do not matter, and neither does order.
        activity.appComponent.dataSource.widgetFeed.entries.map { it.title }.containsAll(titles.toList())
    })

    @Test
    fun aQueryThatMatchesNothingShowsOnlyTheRatingCard() {
        installApp("com.example.notes", "Notes")
        val activity = startHome()
        val field = openSearch(activity)

        field.setText("zebra")
        val rate = activity.getString(R.string.pref_rate)
        assertTrue(framesUntil { rate in shown(activity) })
        // No app name holds "zebra", so the results are the rating card alone.
        assertEquals(listOf(rate), shown(activity))
    }

    @Test
    fun aCommandChangesItsSettingAndShowsItsToast() {
        val activity = startHome()
        val prefs = activity.appComponent.preferences
        // The setting's value before the command is read, so the test holds whichever way round
        // icons start.
        val before = activity.appComponent.iconManager.isRound()
        val field = openSearch(activity)

        field.setText("/roundicons")
        // the keyboard's search key sends the command
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The command runs from the editor action on the main looper; idling lets it finish before
        // the setting is read.
        ShadowLooper.idleMainLooper()
        // The command flips the setting, so it must now be the opposite of the value read before.
        assertEquals(!before, prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false))
        assertEquals("\uD83D\uDCA1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownCommandChangesNothing() {
        val activity = startHome()
        val prefs = activity.appComponent.preferences
        // toMap copies the entries, so the comparison below is against the values from before the
        // command.
        val before = prefs.all.toMap()
        val field = openSearch(activity)

        field.setText("/nosuchcommand")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        ShadowLooper.idleMainLooper()
        assertEquals(before, prefs.all.toMap())
        // Unlike a known command, an unknown one shows no toast at all.
        assertFalse(ShadowToast.shownToastCount() > 0)
    }

    @Test
    fun typingPartOfANameLeavesTheMatchingAppsAndTappingOneLaunchesIt() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.maps", "Maps")
        installApp("com.example.snapchat", "Snapchat")
        val activity = startHome()
        // The apps are loaded before typing, so the search runs over all three.
        appsLoaded(activity, "Notes", "Maps", "Snapchat")
        val field = openSearch(activity)
        // the threads on which the list's adapter is changed
        val threads = CopyOnWriteArraySet<String>()
        homeList(activity).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { threads += Thread.currentThread().name }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = onChanged()
        })

        field.setText("ap")
        val rate = activity.getString(R.string.pref_rate)
        // "ap" is found at index 1 in "Maps" and at index 2 in "Snapchat", and not at all in
        // "Notes". The order is therefore Maps, then Snapchat, with the rating card last.
        assertTrue(framesUntil { rate in shown(activity) })
        // the earlier a name holds the text, the higher it stands
        assertEquals(listOf("Maps", "Snapchat", rate), shown(activity))
        // The result list was only changed on the test's own thread, the main one.
        assertEquals(setOf(Thread.currentThread().name), threads)

        rowWithText(activity, "Snapchat")!!.performClick()
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertEquals("com.example.snapchat.Main", started.component!!.className)
    }

    @Test
    fun aSingleLetterOnlyMatchesTheStartOfANameAndBringsNoRatingCard() {
        installApp("com.example.alarm", "Alarm")
        installApp("com.example.maps", "Maps")
        val activity = startHome()
        appsLoaded(activity, "Alarm", "Maps")
        val field = openSearch(activity)

        field.setText("a")
        assertTrue(framesUntil { "Alarm" in shown(activity) })
        // A one-letter query only matches names starting with it: "Alarm" does, while "Maps", with
        // "a" at index 1, does not, and no rating card is added.
        assertEquals(listOf("Alarm"), shown(activity))
    }

    @Test
    fun theKeyboardsSearchKeyOpensTheFirstResult() {
        installApp("com.example.maps", "Maps")
        installApp("com.example.snapchat", "Snapchat")
        val activity = startHome()
        appsLoaded(activity, "Maps", "Snapchat")
        val field = openSearch(activity)

        field.setText("ap")
        // The test waits for Snapchat, the later row, so both results are shown before the key is
        // pressed.
        assertTrue(framesUntil { "Snapchat" in shown(activity) })
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        ShadowLooper.idleMainLooper()
        // The search key launches the first result, Maps, not the last one waited for.
        assertEquals("com.example.maps.Main", shadowOf(activity.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun anEmptyQueryShowsTheAppsInstalledInTheLastDay() {
        installApp("com.example.maps", "Maps")
        installApp("com.example.notes", "Notes")
        // Notes came an hour ago; Maps long before
        shadowOf(context.packageManager).getInternalMutablePackageInfo("com.example.notes").firstInstallTime =
            System.currentTimeMillis() - 3600_000L
        val activity = startHome()
        appsLoaded(activity, "Maps", "Notes")
        openSearch(activity)

        // Notes was installed 3,600,000 ms, one hour, before the home started, while Maps keeps
        // its default install time, outside the last day; the empty query lists only Notes.
        assertTrue(framesUntil { "Notes" in shown(activity) })
        assertEquals(listOf("Notes"), shown(activity))
    }

    @Test
    fun dumpUsageListsTheUsedAppsWithTheirUsage() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        val activity = startHome()
        appsLoaded(activity, "Notes", "Alarm")
        // Notes was launched yesterday and the day before; the minute's time tick ranks the apps and stores their usage
        val notes = launchedOnPastDays(activity, "com.example.notes", 2)
        // The database is read directly to get the usage value the ranking stored.
        val db = activity.appComponent.database.openHelper.readableDatabase
        // The time tick broadcast makes the launcher rank the apps and write their usage.
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        // notes is the record id returned by launchedOnPastDays; the query reads that record's
        // stored usage.
        val usage = { db.query("SELECT usage FROM App WHERE id = $notes").use { it.moveToFirst(); it.getInt(0) } }
        assertTrue(waitUntil { usage() > 0 })

        val field = openSearch(activity)
        field.setText("/dumpusage")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The report is shown in the activity's container as a text starting with "Number of".
        assertTrue(waitUntil { texts(activity.container).any { it.startsWith("Number of") } })
        val dump = texts(activity.container).first { it.startsWith("Number of") }
        // Notes with its usage; Alarm, never launched, counts as rarely used
        assertTrue(dump, dump.contains("rarely: 1"))
        // The report's last line starts with Notes' usage, followed by a space; with a stored
        // usage of 7 the line would begin "7 ".
        assertEquals("${usage()}", dump.lines().last().substringBefore(" "))
        assertTrue(dump, dump.lines().last().contains("Notes"))
    }
}
