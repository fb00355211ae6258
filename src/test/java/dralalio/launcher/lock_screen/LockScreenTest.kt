package dralalio.launcher.lock_screen

import android.accessibilityservice.AccessibilityService
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.settings.SettingsActivity
import java.util.concurrent.TimeUnit
import dralalio.launcher.scrollbar.ScrollbarView

/** J25: a double tap on the home list locks the screen (pro), through the accessibility service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockScreenTest {

    private fun startHomeWithLockAction(purchased: Boolean): HomeActivity {
        // the scrollbar holds letters once the list is long enough (six apps, three letters at least)
        listOf("Alarm", "Books", "Clock", "Maps", "Notes", "Radio").forEach { installApp("com.example.${it.lowercase()}", it) }
        val activity = startHome()
        // the list of all apps, whose letters the scrollbar holds
        tap(activity.findViewById(R.id.large_fab))
        val bar = activity.findViewById<ScrollbarView>(R.id.scroll_view).scrollbar!!
        val sections = { ReflectionHelpers.getField<List<Any>>(bar, "sections").size }
        waitUntil { rowWithText(activity, "Notes") != null && sections() > 0 }
        val component = activity.appComponent
        if (purchased) {
            // The test's own purchase: a lifetime pro
            component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))
        }
        component.preferences.edit().putBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", true).commit()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Two quick taps at the left edge of the list, where the scrollbar takes the touches. */
    private fun doubleTap(activity: HomeActivity) {
        val list = activity.findViewById<View>(R.id.scroll_view)
        val y = list.height / 2f
        val time = SystemClock.uptimeMillis()
        for (down in listOf(time, time + 120)) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, y, 0))
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 1f, y, 0))
        }
        ShadowLooper.idleMainLooper()
    }

    private fun screenTexts(activity: HomeActivity) = texts(activity.window.decorView)

    @Test
    fun doubleTapWithPurchaseMakesTheServiceLockTheScreen() {
        val activity = startHomeWithLockAction(purchased = true)
        val service = Robolectric.setupService(LockScreenService::class.java)
        // The system binds the enabled accessibility service
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").run {
            isAccessible = true
            invoke(service)
        }
        try {
            doubleTap(activity)
            assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(service).globalActionsPerformed)
        } finally {
            service.onUnbind(null)
        }
    }

    @Test
    fun withoutServiceOrRootTheAccessibilityDialogAppears() {
        val activity = startHomeWithLockAction(purchased = true)
        doubleTap(activity)
        val title = activity.getString(R.string.accessibility_service_disabled)
        assertTrue(waitUntil { title in screenTexts(activity) })
    }

    /** Opens the settings from home by a long press on the search button. */
    private fun openSettings(home: HomeActivity): SettingsActivity {
        val fab = home.findViewById<View>(R.id.large_fab)
        val time = SystemClock.uptimeMillis()
        fab.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200L, TimeUnit.MILLISECONDS)
        fab.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(home.application).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        waitUntil()
        return settings
    }

    /** Clicks the row titled [title] of the settings screen shown on top. */
    private fun clickRow(settings: SettingsActivity, title: String) {
        val container = settings.container
        val list = (container.getChildAt(container.childCount - 1) as ViewGroup).findViewById<RecyclerView>(R.id.recycler_view)
        val screen = (list.adapter as PreferencesAdapter).currentScreen
        val position = (0 until screen.size).first { i ->
            val preference = screen[i]
            (if (preference.titleRes != -1) settings.getString(preference.titleRes) else preference.title.toString()) == title
        }
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitUntil()
    }

    @Test
    fun withoutPurchaseTheLockSwitchShowsTheProPrompt() {
        val home = startHome()
        val settings = openSettings(home)
        clickRow(settings, settings.getString(R.string.pref_category_features))
        clickRow(settings, settings.getString(R.string.pref_lock_screen_implementation))

        assertFalse(home.appComponent.preferences.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false))
        // the dialog manager shows the prompt in home's dialog host
        val unlock = home.getString(R.string.purchase_pro_unlock_feature)
        assertTrue(waitUntil { texts(home.container).any { it.startsWith(unlock) } })
        assertTrue(home.getString(R.string.pref_lock_screen_implementation) in texts(home.container))
    }
}
