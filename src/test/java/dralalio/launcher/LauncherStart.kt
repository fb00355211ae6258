package dralalio.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowView

/**
 * The launcher's start under Robolectric: installs a few apps on the device, starts the real LauncherApplication
 * and HomeActivity with the HOME intent, goes through the first start, prints what the home page and the list of
 * all apps show and writes pictures of the screen to target/home.png and target/home-all-apps.png.
 *
 * Run: mvn -B -o -q test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStart {

    @Test
    fun start() {
        // frames draw as on a device: views an animation removed are let go of in the draw that ends it
        ShadowView.setUseRealDrawTraversals(true)
        listOf("com.example.notes" to "Notes", "com.example.alarm" to "Alarm", "org.zebra.maps" to "Maps",
            "com.example.camera" to "Camera", "com.example.browser" to "Browser", "com.example.music" to "Music")
            .forEach { installApp(it.first, it.second) }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        val component = activity.appComponent
        waitUntil { activity.findViewById<View>(R.id.button_positive)?.hasOnClickListeners() == true }
        activity.findViewById<View>(R.id.button_positive).performClick()
        waitUntil { activity.findViewById<View>(R.id.button_positive) == null }
        waitUntil { activity.findViewById<View>(R.id.clock) != null }
        // legal_text leaving marks the end of the first-start screen, so the page is complete
        // before it is printed.
        waitUntil { activity.findViewById<View>(R.id.legal_text) == null }

        // two favorites, as the details dialog adds them
        component.dataSource.widgetFeed.entries.filter { it.title == "Camera" || it.title == "Music" }
            .let { component.shareModel.favorites.addItems(it) }
        waitUntil { rowWithText(activity, "Music") != null }
        println("Home page shows: " + texts(homeList(activity)).filter { it.isNotBlank() })
        screenshot(activity, "target/home.png")

        tap(activity.findViewById(R.id.large_fab))
        waitUntil { rowWithText(activity, "Notes") != null }
        println("List of all apps shows: " + texts(homeList(activity)).filter { it.isNotBlank() })
        screenshot(activity, "target/home-all-apps.png")
    }

    private fun screenshot(activity: HomeActivity, path: String) {
        val root = activity.window.decorView
        // The decor view must already be laid out, since createBitmap rejects a width or height of
        // 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must exist, or the stream cannot be opened. PNG is lossless, so the
        // quality of 100 has no effect.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to " + File(path).absolutePath)
    }
}
