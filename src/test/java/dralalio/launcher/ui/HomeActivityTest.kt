/*
 * Tests the home activity under Robolectric, covering seven areas: the first start through boot
 * and its preference migrations, the alphabetical all-apps list with letter headers, launching an
 * app, following installs and removals while running, the home page's clock, favorites and drawn
 * icons, and the floating button's tap, long-press and swipe-up actions. Each test installs fake
 * apps with installApp, starts the home, and then waits on the main looper with waitUntil, because
 * the launcher picks up apps and migrations asynchronously. Started activities are read back from
 * the application's shadow, and installApp's apps start a component named after their package plus
 * ".Main".
 */
package dralalio.launcher.ui

import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import android.preference.PreferenceManager
import dralalio.launcher.LauncherTestSupport.context
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import androidx.lifecycle.Lifecycle
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.flingUp
import dralalio.launcher.LauncherTestSupport.clickable
import dralalio.launcher.LauncherTestSupport.openSearch
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsTestSupport.longPress
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Process
import android.view.View
import android.os.UserHandle
import com.google.common.collect.Multimap
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Uses the same Robolectric setup as the other launcher UI tests: the wallpaper shadow and native
 * graphics, so icon drawables can be drawn to bitmaps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeActivityTest {

    @Test
    fun startsThroughBootAndListsTheInstalledAppsUnderTheirLetters() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        installApp("org.zebra.maps", "Maps")
        val activity = startHome()
        val component = activity.appComponent

        // startHome has taken the activity through to RESUMED.
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // the boot's migration step stored the version of a fresh install
        assertEquals(453, component.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0))
        // The app database holds one record per installed app: three here.
        assertEquals(3, component.database.appRecordDao().getAll().size)

        // the search button's default tap opens the list of all apps
        tap(activity.findViewById(R.id.large_fab))
        waitUntil { rowWithText(activity, "Notes") != null }
        // The list also holds TextViews with empty text; dropping them leaves only the headers and
        // the names.
        val shown = texts(homeList(activity)).filter { it.isNotEmpty() }
        // Grouping follows the label, not the package: org.zebra.maps sits under "M" as Maps, and
        // each group is preceded by its letter.
        assertEquals(listOf("A", "Alarm", "M", "Maps", "N", "Notes"), shown)
    }

    @Test
    fun aStartAfterAnUpgradeFromAnOldVersionRunsTheMigrationsAndStoresTheNewVersion() {
        // what version 280 left: its version, a finished first start and its "limit most used apps" setting
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("dralalio.launcher.key.VERSION_NAME", 280)
            .putInt("dralalio.launcher.key.BOOT_STATE", 1).putBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", true).commit()
        // The activity is built directly, after the old preferences are committed, so the boot
        // reads the upgraded state on its first start.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val preferences = activity.appComponent.preferences

        // The migrations finish asynchronously, so the test waits until the new version has been
        // written.
        assertTrue(waitUntil { preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0) == 453 })
        // The old limit setting, true, becomes SHOW_MOST_USED_APPS false. The default of true
        // makes this fail if the new key was never written.
        assertFalse(preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", true))
        // The old key is removed, not just left beside the new one.
        assertFalse(preferences.contains("dralalio.launcher.key.LIMIT_MOST_USED_APPS"))
    }

    @Test
    fun tappingAnAppStartsItsLaunchIntent() {
        installApp("com.example.notes", "Notes")
        val activity = startHome()
        tap(activity.findViewById(R.id.large_fab))
        waitUntil { rowWithText(activity, "Notes") != null }

        rowWithText(activity, "Notes")!!.performClick()
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, started.action)
        // The launch intent names the app's main activity, which installApp registers as the
        // package plus ".Main".
        assertEquals("com.example.notes.Main", started.component!!.className)
    }

    @Test
    fun anAppInstalledWhileTheLauncherRunsJoinsTheList() {
        installApp("com.example.notes", "Notes")
        val activity = startHome()
        tap(activity.findViewById(R.id.large_fab))
        waitUntil { rowWithText(activity, "Notes") != null }

        // two installs back to back: each app is listed once
        installApp("com.example.alarm", "Alarm")
        installApp("org.zebra.maps", "Maps")
        assertTrue(waitUntil { rowWithText(activity, "Maps") != null })
        // A bare wait after Maps appears gives a duplicate insert from the second install time to
        // show before the list is compared.
        waitUntil()
        assertEquals(listOf("A", "Alarm", "M", "Maps", "N", "Notes"), texts(homeList(activity)).filter { it.isNotEmpty() })
    }

    @Test
    fun theHomePageShowsTheClockTileAndTheFavorites() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        val activity = startHome()
        val component = activity.appComponent
        // The clock tile's text is filled in asynchronously, so the test waits until it is not
        // empty.
        assertTrue(waitUntil { activity.findViewById<android.widget.TextView>(R.id.clock)?.text?.isNotEmpty() == true })

        // first throws if Notes never reached the model's entries, which fails the test.
        val notes = component.dataSource.widgetFeed.entries.first { it.title == "Notes" }
        // Only Notes becomes a favorite, so the home page shows it, and Alarm stays absent from
        // the home page.
        component.shareModel.favorites.addItems(listOf(notes))
        assertTrue(waitUntil { rowWithText(activity, "Notes") != null })
        // Prints the home page's texts to the test output to help when the assertions below fail.
        println("home shows: " + texts(homeList(activity)))
        assertEquals(null, rowWithText(activity, "Alarm"))

        // the setup tile's icon and the search button's show a shape, and the button has its word
        val setupIcon = rowWithText(activity, activity.getString(R.string.onboarding_bundle))!!.findViewById<ImageView>(R.id.icon_image_view)
        val fab = activity.findViewById<ImageView>(R.id.large_fab)
        // Each drawable is drawn into a bitmap and must have at least one pixel with alpha above
        // zero; a fully transparent icon leaves every pixel at alpha 0 and fails.
        for (icon in listOf(setupIcon, fab)) {
            val bitmap = icon.drawable.toBitmap()
            assertTrue((0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> Color.alpha(bitmap.getPixel(x, y)) > 0 } })
        }
        assertEquals(activity.getString(R.string.niagara_button), fab.contentDescription)
    }

    @Test
    fun anAppRemovedWhileTheLauncherRunsLeavesTheList() {
        installApp("com.example.notes", "Notes")
        // The LauncherActivityInfo returned by installApp is kept so the same entry can be removed
        // from the shadow's static list later.
        val alarm = installApp("com.example.alarm", "Alarm")
        val activity = startHome()
        tap(activity.findViewById(R.id.large_fab))
        waitUntil { rowWithText(activity, "Alarm") != null }

        // Removal takes three steps. The package goes from the package manager, its activity goes
        // from ShadowLauncherApps' static activityList through reflection, and only then are the
        // LauncherApps callbacks told. Doing them in this order means that when the launcher
        // reloads on the callback, it no longer finds the app.
        shadowOf(activity.packageManager).removePackage("com.example.alarm")
        ReflectionHelpers.getStaticField<Multimap<UserHandle, LauncherActivityInfo>>(ShadowLauncherApps::class.java, "activityList")
            .remove(Process.myUserHandle(), alarm)
        shadowOf(activity.getSystemService(LauncherApps::class.java)).notifyPackageRemoved("com.example.alarm")
        assertTrue(waitUntil { rowWithText(activity, "Alarm") == null })
        // Removing one app leaves the other rows in place.
        assertTrue(rowWithText(activity, "Notes") != null)

        // installed again, it is listed again
        installApp("com.example.alarm", "Alarm")
        // Installing the removed package again lists it again.
        assertTrue(waitUntil { rowWithText(activity, "Alarm") != null })
    }

    @Test
    fun theFloatingButtonLaunchesTheAppSetAsItsTapAction() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        val activity = startHome()
        val component = activity.appComponent
        val alarm = component.dataSource.widgetFeed.entries.first { it.title == "Alarm" }
        // The tap action is stored as the entry's key id and type joined by "/"; with it set, the
        // button launches that app instead of opening the list.
        component.preferences.edit().putString("dralalio.launcher.key.FAB_TAP_ACTION", "${alarm.key.id}/${alarm.key.type}").commit()

        tap(activity.findViewById(R.id.large_fab))
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals("com.example.alarm.Main", started.component!!.className)
    }

    @Test
    fun theFloatingButtonsLongPressOffersItsActionsAndTheSwipeUpActionChosenThereLaunchesOnAFling() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        val activity = startHome()
        // with no swipe-up action chosen a fling up opens the search
        openSearch(activity)
        activity.onBackPressed()
        assertTrue(waitUntil { activity.findViewById<View>(R.id.clock) != null })

        longPress(activity.findViewById(R.id.large_fab))
        val root = activity.window.decorView
        val options = listOf(R.string.app_option_fab_tap_action, R.string.app_option_fab_swipe_up_action,
            R.string.app_option_fab_use_niagara_icon, R.string.pref_title).map { activity.getString(it) }
        // The long press shows four options, and each must have a clickable view before any is
        // tapped.
        assertTrue(waitUntil { options.all { clickable(root, it) != null } })

        // options[1] is the swipe-up action. Tapping it opens the app list to choose from, so the
        // clock is gone until an app is picked.
        tap(clickable(root, options[1])!!)
        assertTrue(waitUntil { rowWithText(activity, "Alarm") != null && activity.findViewById<View>(R.id.clock) == null })
        rowWithText(activity, "Alarm")!!.performClick()
        assertTrue(waitUntil { activity.findViewById<View>(R.id.clock) != null })
        // Activities started earlier are cleared so the next one read can only come from the
        // fling.
        shadowOf(activity.application).clearNextStartedActivities()
        flingUp(activity)
        // The fling now launches the app picked for the swipe-up action, Alarm, instead of opening
        // the search.
        assertEquals("com.example.alarm.Main", shadowOf(activity.application).nextStartedActivity.component!!.className)
    }
}
