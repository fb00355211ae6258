/*
 * Drives the launcher's icon pack features through the real screens under Robolectric with native
 * graphics. Each check reads an app's icon colour from the pixel at the centre of its row's
 * drawable. Apps and packs are installed through the shared test support, and home is opened on
 * the list of all apps. Each test then applies a pack or picks an icon and compares the colours
 * again. A pack built with installPack maps component strings to solid colours and names its
 * drawables icon0, icon1 and so on, in the order of its map.
 */
package dralalio.launcher.icon

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.icon.IconTestSupport.centerColor
import dralalio.launcher.icon.IconTestSupport.chooseCustomIcon
import dralalio.launcher.icon.IconTestSupport.installPack
import dralalio.launcher.icon.IconTestSupport.openAllApps
import dralalio.launcher.icon.IconTestSupport.tapText
import dralalio.launcher.icon.IconTestSupport.viewWithText
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class, ResolvingLauncherAppsShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconPackTest {

    @Test
    fun applyingAnIconPackGivesTheAppsItMapsThePacksIconAndLeavesTheOthers() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        // Only Notes' component is mapped, so Alarm is the control that must keep its icon.
        installPack("com.example.redpack", "Red Pack",
            mapOf("ComponentInfo{com.example.notes/com.example.notes.Main}" to Color.RED))
        val home = openAllApps("Notes")
        // Taken before the pack is applied, so it can be compared once the pack has been applied.
        val alarmBefore = centerColor(home, "Alarm")
        assertNotEquals(Color.RED, centerColor(home, "Notes"))

        val apply = Robolectric.buildActivity(ApplyIconPackActivity::class.java,
            Intent().putExtra("packageName", "com.example.redpack")).setup().get()
        val positive = apply.findViewById<View>(R.id.button_positive)
        // The click only does something once the screen has attached its listener, so the test
        // waits for that instead of clicking at once.
        waitUntil { positive.hasOnClickListeners() }
        positive.performClick()

        assertTrue(waitUntil { centerColor(home, "Notes") == Color.RED })
        assertEquals(alarmBefore, centerColor(home, "Alarm"))
        // Applying the pack also ends the apply screen.
        assertTrue(apply.isFinishing)
    }

    @Test
    fun editIconListsThePacksIconsAndATapOnOneMakesItTheAppsIconUntilResetIcon() {
        installApp("com.example.notes", "Notes")
        // Neither key matches an installed component, so no app is themed by the pack. The pack
        // only lists icon0 in red and icon1 in blue.
        installPack("com.example.bluepack", "Blue Pack", mapOf("unused" to Color.RED, "unused2" to Color.BLUE))
        val home = openAllApps("Notes")
        val original = centerColor(home, "Notes")
        openIconOptions(home, "Blue Pack")
        tapText(home.window.decorView, "Blue Pack")

        // the pack's icons, by their names
        assertTrue(waitUntil { rowWithText(home, "icon0") != null && centerColor(home, "icon1") == Color.BLUE })
        rowWithText(home, "icon1")!!.performClick()
        // Reads the launcher's own database directly: picking an icon must store exactly one
        // CustomIcon row.
        val db = home.appComponent.database.openHelper.readableDatabase
        assertTrue(waitUntil { db.query("SELECT COUNT(*) FROM CustomIcon").use { it.moveToFirst(); it.getInt(0) } == 1 })
        // back on home, the list of all apps shows Notes with it
        @Suppress("DEPRECATION") home.onBackPressed()
        tap(home.findViewById(R.id.large_fab))
        assertTrue(waitUntil { centerColor(home, "Notes") == Color.BLUE })

        // its icon options now offer "Reset icon", which brings the app's own icon back
        val reset = context.getString(R.string.edit_reset_icon)
        openIconOptions(home, reset)
        tapText(home.window.decorView, reset)
        assertTrue(waitUntil { centerColor(home, "Notes") == original })
    }

    /** Notes' details > its icon: the icon options, once they show [text]. */
    private fun openIconOptions(home: HomeActivity, text: String) {
        // The long press must be handled, returning true, for Notes' details to open.
        assertTrue(rowWithText(home, "Notes")!!.performLongClick())
        waitUntil { home.findViewById<View>(R.id.info_button) != null }
        (home.findViewById<View>(R.id.info_button).parent as ViewGroup).findViewById<View>(R.id.icon_image_view).performClick()
        assertTrue(waitUntil { viewWithText(home.window.decorView, text) != null })
    }

    @Test
    fun aCustomIconChangesThatAppsIconOnlyAndStaysAfterARestart() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.alarm", "Alarm")
        installPack("com.example.bluepack", "Blue Pack", mapOf("unused" to Color.BLUE))
        val home = openAllApps("Notes")
        val alarmBefore = centerColor(home, "Alarm")
        chooseCustomIcon(home, "com.example.notes", "com.example.bluepack", "icon0")
        assertTrue(waitUntil { centerColor(home, "Notes") == Color.BLUE })
        assertEquals(alarmBefore, centerColor(home, "Alarm"))

        // Finishing home and terminating the application imitates a restart, so the blue icon can
        // only come back from what was stored.
        home.finish()
        (context as Application).onTerminate()
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits for the app list to load before the list of all apps is opened.
        waitUntil { again.appComponent.shareModel.apps.isNotEmpty() }
        tap(again.findViewById(R.id.large_fab))
        waitUntil { rowWithText(again, "Notes") != null }
        assertEquals(Color.BLUE, centerColor(again, "Notes"))
        assertEquals(alarmBefore, centerColor(again, "Alarm"))
    }
}
