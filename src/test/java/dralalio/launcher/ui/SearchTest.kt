package dralalio.launcher.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {

    /** A finger flings up on the search button: the search page opens with its toolbar field. */
    private fun openSearch(activity: HomeActivity): EditText {
        val fab = activity.findViewById<View>(R.id.large_fab)
        val t = SystemClock.uptimeMillis()
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 400f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5f, 300f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5f, 200f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5f, 100f, 0))
        val field = activity.findViewById<EditText>(R.id.toolbar_text)
        assertTrue(waitUntil { field.isEnabled })
        return field
    }

    /** Lets the frames run (the clock moves on) while the list is redrawn, until [done] or about thirty seconds. */
    private fun framesUntil(done: () -> Boolean): Boolean {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(100)
        }
        return false
    }

    private fun shown(activity: HomeActivity) = texts(homeList(activity)).filter { it.isNotEmpty() }

    @Test
    fun aQueryThatMatchesNothingShowsOnlyTheRatingCard() {
        installApp("com.example.notes", "Notes")
        val activity = startHome()
        val field = openSearch(activity)

        field.setText("zebra")
        val rate = activity.getString(R.string.pref_rate)
        assertTrue(framesUntil { rate in shown(activity) })
        assertEquals(listOf(rate), shown(activity))
    }

    @Test
    fun aCommandChangesItsSettingAndShowsItsToast() {
        val activity = startHome()
        val prefs = activity.appComponent.preferences
        val before = activity.appComponent.iconManager.isRound()
        val field = openSearch(activity)

        field.setText("/roundicons")
        // the field acts on its text a moment after the typing
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertEquals(!before, prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false))
        assertEquals("\uD83D\uDCA1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownCommandChangesNothing() {
        val activity = startHome()
        val prefs = activity.appComponent.preferences
        val before = prefs.all.toMap()
        val field = openSearch(activity)

        field.setText("/nosuchcommand")
        // the field acts on its text a moment after the typing
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertEquals(before, prefs.all.toMap())
        assertFalse(ShadowToast.shownToastCount() > 0)
    }
}
