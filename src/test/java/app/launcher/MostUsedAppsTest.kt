/*
 * Tests the launch log and the most used apps on home. The first test finds the Notes entry in the
 * data source's widgetFeed, taps its row and polls the database's Oc table until a row carries
 * that entry's key id and type. The second test fakes three days of launches for two apps and lets
 * the time tick broadcast rank them. It then takes one off through the details dialog's Don't
 * suggest option and finally switches the feature off in settings.
 */
package app.launcher

import android.content.Intent
import android.view.ViewGroup
import dralalio.launcher.LauncherTestSupport.launchedOnPastDays
import dralalio.launcher.LauncherTestSupport.clickable
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsTestSupport.clickRow
import dralalio.launcher.settings.SettingsTestSupport.openSettings
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MostUsedAppsTest {

    @Test
    fun aTapOnAnAppIsLoggedAsALaunchTheUsageRankingReads() {
        installApp("com.example.notes", "Notes")
        val activity = startHome()
        val component = activity.appComponent
        tap(activity.findViewById(R.id.large_fab))
        waitUntil { rowWithText(activity, "Notes") != null }
        // first throws if the feed has no Notes entry. That entry's key is what the logged row
        // must carry.
        val notes = component.dataSource.widgetFeed.entries.first { it.title == "Notes" }

        rowWithText(activity, "Notes")!!.performClick()
        // the launch is a row of the Oc table, the log MostUsedApps ranks the apps by
        assertTrue(waitUntil {
            // Each poll reads every Oc row as an (item_id, item_type) pair. The sequence ends when
            // moveToNext returns false, and use closes the cursor even if reading throws.
            component.database.openHelper.readableDatabase
                .query("SELECT item_id, item_type FROM Oc").use { c ->
                    generateSequence { if (c.moveToNext()) c.getInt(0) to c.getInt(1) else null }.toList()
                }.contains(notes.key.id to notes.key.type)
        })
    }

    @Test
    fun theMostLaunchedAppsShowOnHomeUntilDontSuggestTakesOneOffAndMostUsedAppsIsSwitchedOff() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        val activity = startHome()
        // Notes and Alarm were launched on each of the last three days
        launchedOnPastDays(activity, "com.example.notes", 3)
        launchedOnPastDays(activity, "com.example.alarm", 3)
        // the minute's time tick ranks the apps: home shows both
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        assertTrue(waitUntil { rowWithText(activity, "Notes") != null && rowWithText(activity, "Alarm") != null })

        // Alarm's details, their more options > "Don't suggest": home shows it no more, at once
        assertTrue(rowWithText(activity, "Alarm")!!.performLongClick())
        val uninstall = activity.getString(R.string.app_options_uninstall)
        assertTrue(waitUntil { clickable(activity.window.decorView, uninstall) != null })
        // The uninstall option's parent holds the dialog's options, and the test takes its last
        // child as the entry to the further options.
        val options = clickable(activity.window.decorView, uninstall)!!.parent as ViewGroup
        tap(options.getChildAt(options.childCount - 1))
        val dontSuggest = activity.getString(R.string.app_options_suggestion_remove)
        assertTrue(waitUntil { clickable(activity.window.decorView, dontSuggest) != null })
        tap(clickable(activity.window.decorView, dontSuggest)!!)
        assertTrue(waitUntil { rowWithText(activity, "Alarm") == null })
        // Only Alarm was taken off; Notes still shows.
        assertTrue(rowWithText(activity, "Notes") != null)

        // Settings > Features > Most used apps, switched off
        val settings = openSettings(activity)
        // Here rows are found by their English labels, not by string resources.
        clickRow(settings, "Features")
        clickRow(settings, "Most used apps")
        // Notes is no favorite, so with the feature off home no longer shows it.
        assertTrue(waitUntil { rowWithText(activity, "Notes") == null })
    }
}
