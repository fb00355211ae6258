/*
 * Checks that picking another icon shape from the icon dialog redraws the icons and stores the
 * choice. A shape change is measured by counting the fully transparent pixels in the Notes icon,
 * and that count must rise once Circle is chosen.
 */
package dralalio.launcher.icon

import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.icon.IconTestSupport.openAllApps
import dralalio.launcher.icon.IconTestSupport.tapText
import dralalio.launcher.icon.IconTestSupport.transparentPixels
import dralalio.launcher.icon.IconTestSupport.viewWithText
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconShapeTest {

    @Test
    fun choosingAnotherIconShapeRedrawsTheIcons() {
        installApp("com.example.notes", "Notes")
        val home = openAllApps("Notes")
        // The count under the shape in use when home first opens.
        val squircle = transparentPixels(home, "Notes")
        val component = home.appComponent

        component.iconManager.showIconDialog(component)
        waitUntil { viewWithText(home.window.decorView, "Circle") != null }
        tapText(home.window.decorView, "Circle")

        assertTrue(waitUntil { transparentPixels(home, "Notes") > squircle })
        // The stored shape preference, read with 0 as its default, must be 2 after Circle is
        // chosen.
        assertEquals(2, component.preferences.getInt("dralalio.launcher.key.ICON_SHAPE", 0))
    }
}
