/*
 * Drives home's alphabet scrollbar end to end. The test installs twenty apps named by letter and
 * opens the list of all apps. It then polls until the scrollbar's sections match the first letters
 * of the listed entries, touches the track at one letter's height, and waits for the list to
 * scroll to that letter. The private fields sections and trackRect are read through
 * ReflectionHelpers, so renaming either breaks the test.
 */
package dralalio.launcher.scrollbar

import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * NATIVE graphics mode runs real layout and drawing, so the track rectangle has real sizes to aim
 * a touch at.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScrollbarTest {

    @Test
    fun theScrollbarHoldsTheLettersAndTouchingOneScrollsTheListToIt() {
        // Twenty letters with one "X app" each, so every section holds exactly one app.
        val letters = "ABCDEFGHIJKLMNOPQRST".map { it.toString() }
        letters.forEach { installApp("com.example.app${it.lowercase()}", "$it app") }
        val activity = startHome()
        tap(activity.findViewById(R.id.large_fab))
        waitUntil { rowWithText(activity, "A app") != null }

        val scrollView = activity.findViewById<ScrollbarView>(R.id.scroll_view)
        val bar = scrollView.scrollbar!!
        val component = activity.appComponent
        lateinit var sections: List<SectionedItemList.Section>
        lateinit var listed: List<String>
        // Sections and feed entries are both rebuilt asynchronously, so both are read again on
        // every poll until their letters agree.
        waitUntil {
            sections = ReflectionHelpers.getField(bar, "sections")
            listed = component.dataSource.widgetFeed.entries.map { it.title.take(1) }.distinct().sorted()
            listed.size == letters.size && sections.map { it.item.label.toString() } == listed
        }
        // every app's letter, in order
        assertEquals(letters, listed)
        assertEquals(listed, sections.map { it.item.label.toString() })

        // a touch at the right edge, at the height of a letter far down the track
        val letter = listed[listed.size * 3 / 4]
        val target = listed.indexOf(letter)
        val track: RectF = ReflectionHelpers.getField(bar, "trackRect")
        val x = scrollView.width - 2f
        // The track is split into equal bands, one per section, and the touch lands mid-band: top
        // + 15.5 * height / 20.
        val y = track.top + (target + 0.5f) * track.height() / sections.size
        val time = SystemClock.uptimeMillis()
        // The finger stays down until the list shows the letter, and only then lifts.
        scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        waitUntil { rowWithText(activity, "$letter app") != null && rowWithText(activity, "A app") == null }
        scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        println("scrollbar: track=$track x=$x y=$y first=" +
            (homeList(activity).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertTrue(rowWithText(activity, "$letter app") != null)
        assertTrue(rowWithText(activity, "A app") == null)
    }
}
