/*
 * Tests the double-tap lock on the home list. With pro and the lock action switched on, a double
 * tap near the left edge asks the accessibility service to lock the screen. When no service is
 * connected, the same tap shows the accessibility dialog instead. Without pro, turning the switch
 * on in settings shows the pro prompt. The helpers install enough apps for the scrollbar to hold
 * letters, open the list of all apps and send the taps straight to the list view.
 */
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
import dralalio.launcher.settings.SettingsTestSupport.clickRow
import dralalio.launcher.settings.SettingsTestSupport.openSettings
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
import dralalio.launcher.scrollbar.ScrollbarView

/** A double tap on the home list locks the screen (pro), through the accessibility service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockScreenTest {

    /**
     * Returns home on the list of all apps with the lock action switched on. When asked for, the
     * purchase is set before the preference is written.
     */
    private fun startHomeWithLockAction(purchased: Boolean): HomeActivity {
        // the scrollbar holds letters once the list is long enough (six apps, three letters at least)
        listOf("Alarm", "Books", "Clock", "Maps", "Notes", "Radio").forEach { installApp("com.example.${it.lowercase()}", it) }
        val activity = startHome()
        // the list of all apps, whose letters the scrollbar holds
        tap(activity.findViewById(R.id.large_fab))
        val bar = activity.findViewById<ScrollbarView>(R.id.scroll_view).scrollbar!!
        // The scrollbar keeps its letters in a private field, read here by reflection. Waiting for
        // a non-empty list makes sure the edge taps reach a scrollbar that has letters.
        val sections = { ReflectionHelpers.getField<List<Any>>(bar, "sections").size }
        waitUntil { rowWithText(activity, "Notes") != null && sections() > 0 }
        val component = activity.appComponent
        if (purchased) {
            // The test's own purchase: a lifetime pro
            component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))
        }
        // commit writes synchronously, so the preference is in place before the looper is idled
        // and the taps are sent.
        component.preferences.edit().putBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", true).commit()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Two quick taps at the left edge of the list, where the scrollbar takes the touches. */
    private fun doubleTap(activity: HomeActivity) {
        val list = activity.findViewById<View>(R.id.scroll_view)
        val y = list.height / 2f
        val time = SystemClock.uptimeMillis()
        // Downs come at time and at time + 120 ms, and each up follows its down by 40 ms: two
        // short taps close together. x is 1 pixel, at the list's left edge.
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
        // Only builds the service; the system's binding is imitated just below.
        val service = Robolectric.setupService(LockScreenService::class.java)
        // The system binds the enabled accessibility service
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").run {
            isAccessible = true
            invoke(service)
        }
        try {
            doubleTap(activity)
            // Exactly one global action must have been performed, and it must be the lock screen
            // one.
            assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(service).globalActionsPerformed)
        } finally {
            // Unbinds in finally, so this runs whether or not the assertion passed.
            service.onUnbind(null)
        }
    }

    @Test
    fun withoutServiceOrRootTheAccessibilityDialogAppears() {
        // Purchased and switched on, but with no service connected, the double tap must fall back
        // to the dialog.
        val activity = startHomeWithLockAction(purchased = true)
        doubleTap(activity)
        val title = activity.getString(R.string.accessibility_service_disabled)
        assertTrue(waitUntil { title in screenTexts(activity) })
    }

    @Test
    fun withoutPurchaseTheLockSwitchShowsTheProPrompt() {
        val home = startHome()
        val settings = openSettings(home)
        clickRow(settings, settings.getString(R.string.pref_category_features))
        clickRow(settings, settings.getString(R.string.pref_lock_screen_implementation))

        // Without pro, the click must not turn the preference on.
        assertFalse(home.appComponent.preferences.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false))
        // the dialog manager shows the prompt in home's dialog host
        val unlock = home.getString(R.string.purchase_pro_unlock_feature)
        assertTrue(waitUntil { texts(home.container).any { it.startsWith(unlock) } })
        // The switch's own title is shown together with the prompt.
        assertTrue(home.getString(R.string.pref_lock_screen_implementation) in texts(home.container))
    }
}
