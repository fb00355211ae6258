package dralalio.launcher.settings

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.LauncherTestSupport.clickable
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** What the tests do in the settings: open them from home as the user does, and click their rows. */
object SettingsTestSupport {

    /** A long press, as a finger makes it. */
    fun longPress(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // The main looper runs past the long-press timeout, so the view's posted long-press check
        // fires before the finger lifts; the extra 200 ms is margin.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200L, TimeUnit.MILLISECONDS)
        val up = SystemClock.uptimeMillis()
        // The up event keeps the down time of the press, so both events form one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, up, MotionEvent.ACTION_UP, 5f, 5f, 0))
        ShadowLooper.idleMainLooper()
    }

    /** A long press on the search button and its "Settings" option: the intent home starts the settings with. */
    fun settingsIntent(home: HomeActivity): Intent {
        longPress(home.findViewById(R.id.large_fab))
        val option = home.getString(R.string.pref_title)
        // The options appear only after the long press is handled, and the click below throws if
        // the row is not there yet.
        waitUntil { clickable(home.window.decorView, option) != null }
        clickable(home.window.decorView, option)!!.performClick()
        // Peeking leaves the intent queued, so nextStartedActivity then returns and removes that
        // same intent.
        waitUntil { shadowOf(home.application).peekNextStartedActivity() != null }
        return shadowOf(home.application).nextStartedActivity
    }

    /** Opens the settings from home as the user does (see [settingsIntent]). */
    fun openSettings(home: HomeActivity): SettingsActivity {
        val intent = settingsIntent(home)
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settle()
        return settings
    }

    /** The list of the settings screen shown on top. */
    fun shownList(settings: SettingsActivity): RecyclerView {
        val container = settings.container
        // Screens opened later are added after earlier ones, so the last child is the one on top.
        val screen = container.getChildAt(container.childCount - 1) as ViewGroup
        return screen.findViewById(R.id.recycler_view)
    }

    /** Clicks the row titled [title] of the screen shown on top (scrolling to it first). */
    fun clickRow(settings: SettingsActivity, title: String): View {
        val row = rowTitled(settings, title)
        row.performClick()
        settle()
        return row
    }

    /** Lets a second of the screen's time pass (animations, posted work), with a little real time for the background. */
    fun settle() {
        // Ten rounds of 100 ms give one second of looper time; the 20 ms sleeps add about 200 ms
        // of real time for background threads.
        repeat(10) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** The row titled [title] of the screen shown on top, scrolled into view. */
    fun rowTitled(settings: SettingsActivity, title: String): View {
        val list = shownList(settings)
        val screen = (list.adapter as PreferencesAdapter).currentScreen
        // first throws NoSuchElementException when no row of the screen has the title.
        val position = (0 until screen.size).first { i ->
            val preference = screen[i]
            // A titleRes of -1 means the row has no title resource, so its plain title is compared
            // instead.
            val text = if (preference.titleRes != -1) settings.getString(preference.titleRes) else preference.title.toString()
            text == title
        }
        list.scrollToPosition(position)
        // The view holder exists only once the list has laid out the position it scrolled to.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
