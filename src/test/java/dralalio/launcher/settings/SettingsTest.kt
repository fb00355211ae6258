package dralalio.launcher.settings

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {

    /** A long press on the search button, as a finger makes it. */
    private fun longPress(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200L, TimeUnit.MILLISECONDS)
        val up = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, up, MotionEvent.ACTION_UP, 5f, 5f, 0))
        ShadowLooper.idleMainLooper()
    }

    /** Opens the settings from home by the long press, as the launcher starts them. */
    private fun openSettings(home: HomeActivity): SettingsActivity {
        longPress(home.findViewById(R.id.large_fab))
        val intent = shadowOf(home.application).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        waitUntil()
        return settings
    }

    /** The list of the settings screen shown on top. */
    private fun shownList(settings: SettingsActivity): RecyclerView {
        val container = settings.container
        val screen = container.getChildAt(container.childCount - 1) as ViewGroup
        return screen.findViewById(R.id.recycler_view)
    }

    /** The header of the settings screen shown on top. */
    private fun header(settings: SettingsActivity): String {
        val container = settings.container
        val screen = container.getChildAt(container.childCount - 1)
        return screen.findViewById<TextView>(R.id.header_text_view).text.toString()
    }

    /** Clicks the row titled [title] of the screen shown on top (scrolling to it first). */
    private fun clickRow(settings: SettingsActivity, title: String): View {
        val list = shownList(settings)
        val screen = (list.adapter as PreferencesAdapter).currentScreen
        val position = (0 until screen.size).first { i ->
            val preference = screen[i]
            val text = if (preference.titleRes != -1) settings.getString(preference.titleRes) else preference.title.toString()
            text == title
        }
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        row.performClick()
        waitUntil()
        return row
    }

    @Test
    fun longPressOnTheSearchButtonOpensTheSettingsAtTheirRoot() {
        val settings = openSettings(startHome())
        println("ROOT: " + texts(settings.container))
        assertEquals("Free version\nSettings", header(settings))
    }

    @Test
    fun eachSectionOpensFromTheRootAndBackReturnsToIt() {
        val settings = openSettings(startHome())
        val root = header(settings)
        for (section in listOf("Features", "Look", "Community", "Advanced")) {
            clickRow(settings, section)
            println("SECTION $section: " + texts(settings.container))
            assertEquals(section, header(settings))
            @Suppress("DEPRECATION") settings.onBackPressed()
            waitUntil()
            assertEquals(root, header(settings))
        }
    }
}
